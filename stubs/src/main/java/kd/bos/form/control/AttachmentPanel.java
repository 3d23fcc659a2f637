// 平台替身：附件面板控件：持有面板上的附件（每个附件一个 Map），上传前、上传、删除监听。
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<BeforeAttachmentUploadListener> beforeUploadListeners = new ArrayList<>();
    private final List<Map<String, Object>> attachmentData = new ArrayList<>();

    public AttachmentPanel(String key) {
        super(key);
    }

    public void addUploadListener(UploadListener listener) {
        if (!uploadListeners.contains(listener)) {
            uploadListeners.add(listener);
        }
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }

    public void addBeforeUploadListener(BeforeAttachmentUploadListener listener) {
        if (!beforeUploadListeners.contains(listener)) {
            beforeUploadListeners.add(listener);
        }
    }

    public List<BeforeAttachmentUploadListener> getBeforeUploadListeners() {
        return beforeUploadListeners;
    }

    /** 面板上的附件，宿主打开页面时从附件表读出，上传、删除时增减 */
    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }
}
