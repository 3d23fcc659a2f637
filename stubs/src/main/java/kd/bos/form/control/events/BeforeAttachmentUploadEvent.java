// 平台替身：附件上传前事件：待上传的附件，插件可把其中一些放进取消列表，或整批取消并给出提示。
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class BeforeAttachmentUploadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<Map<String, Object>> sourceAttachments;
    private final List<Map<String, Object>> cancelAttachments = new ArrayList<>();
    private boolean cancel;
    private String msg;

    public BeforeAttachmentUploadEvent(Object source, List<Map<String, Object>> sourceAttachments) {
        super(source);
        this.sourceAttachments = sourceAttachments;
    }

    public List<Map<String, Object>> getSourceAttachments() {
        return sourceAttachments;
    }

    public List<Map<String, Object>> getCancelAttachments() {
        return cancelAttachments;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
