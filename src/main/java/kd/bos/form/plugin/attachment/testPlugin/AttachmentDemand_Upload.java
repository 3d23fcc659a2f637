/*
 * Blocks every upload on the attachment panel and on the image list imagelistap by cancelling the
 * event. It shows a success notification when a file is removed from either control.
 */
package kd.bos.form.plugin.attachment.testPlugin;

import java.util.EventObject;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.ImageList;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description: 功能描述 测试附件面板和图片列表的上传、删除事件：上传时取消，删除时提示成功
 */
public class AttachmentDemand_Upload extends AbstractFormPlugin implements UploadListener{
    private static final String KEY_ATTACHMENTPANEL = "attachmentpanel";
    private static final String KEY_IMAGE_LIST = "imagelistap";
    @Override
    public void registerListener(EventObject e) {
        // 注册监听：附件面板、图片列表
        AttachmentPanel attachmentPanel = this.getView().getControl(KEY_ATTACHMENTPANEL);
        ImageList imageList = this.getView().getControl(KEY_IMAGE_LIST);

        //添加上传事件监听
        attachmentPanel.addUploadListener(this);
        imageList.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        // The cancel applies to each upload on both registered controls, so no file is added
        // through them.
        evt.setCancel(true);
    }

    @Override
    public void remove(UploadEvent evt) {
        this.getView().showSuccessNotification("success");
    }
}
