// 平台替身：附件字段、附件面板的上传前监听。
package kd.bos.form.control.events;

public interface BeforeAttachmentUploadListener {

    void beforeAttachmentUpload(BeforeAttachmentUploadEvent evt);
}
