// 平台替身：上传前事件：事件源为控件，带待上传的文件信息，可取消。
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeUploadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object[] urls;
    private boolean cancel;

    public BeforeUploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
