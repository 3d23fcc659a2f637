// 平台替身：确认框回调：回调标识、接收回答的对象，以及随确认框带上的操作参数。
package kd.bos.form;

import java.util.Map;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final IConfirmCallBack handler;
    private Map<String, String> operateOption;

    public ConfirmCallBackListener(String callBackId, IConfirmCallBack handler) {
        this.callBackId = callBackId;
        this.handler = handler;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IConfirmCallBack getHandler() {
        return handler;
    }

    public Map<String, String> getOperateOption() {
        return operateOption;
    }

    public void setOperateOption(Map<String, String> operateOption) {
        this.operateOption = operateOption;
    }
}
