// 平台替身：超链接控件：设置链接地址时向前端发出指令。
package kd.bos.form.control;

import kd.bos.form.IClientViewProxy;

public class Hyperlink extends Control {

    public Hyperlink(String key) {
        super(key);
    }

    public void setUrl(String url) {
        getView().getService(IClientViewProxy.class).setFieldProperty(getKey(), "url", url);
    }
}
