// 平台替身：附件字段的编辑控件：上传前监听。
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;

public class AttachmentEdit extends Control {

    private final List<BeforeAttachmentUploadListener> beforeUploadListeners = new ArrayList<>();

    public AttachmentEdit(String key) {
        super(key);
    }

    public void addBeforeUploadListener(BeforeAttachmentUploadListener listener) {
        if (!beforeUploadListeners.contains(listener)) {
            beforeUploadListeners.add(listener);
        }
    }

    public List<BeforeAttachmentUploadListener> getBeforeUploadListeners() {
        return beforeUploadListeners;
    }
}
