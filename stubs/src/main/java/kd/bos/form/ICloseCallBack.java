// 平台替身：子表单关闭回调的接收者。
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {

    void closedCallBack(ClosedCallBackEvent e);
}
