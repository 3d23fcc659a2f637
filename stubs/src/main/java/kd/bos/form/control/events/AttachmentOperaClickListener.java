// 平台替身：附件面板行操作（预览、下载、删除等）点击监听。
package kd.bos.form.control.events;

public interface AttachmentOperaClickListener {

    void attachmentOperaClick(AttachmentOperaClickEvent e);
}
