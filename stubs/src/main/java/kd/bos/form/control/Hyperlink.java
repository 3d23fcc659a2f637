// 平台替身：超链接控件：设置链接地址时向前端发出指令。
package kd.bos.form.control;

import kd.bos.form.IClientViewProxy;

public class Hyperlink extends Control {

    private String url;

    public Hyperlink(String key) {
        super(key);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
        getView().getService(IClientViewProxy.class).setFieldProperty(getKey(), "url", url);
    }
}
