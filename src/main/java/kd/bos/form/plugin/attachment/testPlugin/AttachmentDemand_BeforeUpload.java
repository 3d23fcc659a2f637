/*
 * Cancels the first file of every upload started on the header attachment field, the entry
 * attachment field my_attfield_entry and the attachment panel. It then shows a localized message
 * saying the first file was cancelled.
 */
package kd.bos.form.plugin.attachment.testPlugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description: 功能描述 附件上传前事件测试，取消上传第一个文件
 */
public class AttachmentDemand_BeforeUpload extends AbstractFormPlugin implements BeforeAttachmentUploadListener{
    /**
     * Resource project passed to ResManager when loading the message.
     */
    private static final String BOS_ATTACHMENT = "bos-attachment";

    private static final String KEY_ATTACHMENTFILED = "attachmentfield";
    private static final String KEY_ATTACHMENTPANEL = "attachmentpanel";
    @Override
    public void registerListener(EventObject e) {
        //注册监听1：附件字段
        AttachmentEdit attachmentEdit = this.getView().getControl(KEY_ATTACHMENTFILED);
        // The entry attachment field is looked up by its control key and receives the same
        // listener as the other two controls.
        AttachmentEdit attFieldEntry = this.getView().getControl("my_attfield_entry");

        // 注册监听2：附件面板
        AttachmentPanel attachmentPanel = this.getView().getControl(KEY_ATTACHMENTPANEL);

        //添加上传事件监听
        attachmentEdit.addBeforeUploadListener(this);
        attachmentPanel.addBeforeUploadListener(this);
        attFieldEntry.addBeforeUploadListener(this);
    }

    @Override
    public void beforeAttachmentUpload(BeforeAttachmentUploadEvent evt) {
        List<Map<String, Object>> sourceAttachments = evt.getSourceAttachments();

        // The first source attachment goes on the cancel list and cancel is set. get(0) requires
        // at least one file in the upload.
        evt.getCancelAttachments().add(sourceAttachments.get(0));
        evt.setCancel(true);
        evt.setMsg(ResManager.loadKDString("取消上传第一个文件成功。","AttachmentDemand_BeforeUpload_1", BOS_ATTACHMENT, new Object[0]));
    }

}
