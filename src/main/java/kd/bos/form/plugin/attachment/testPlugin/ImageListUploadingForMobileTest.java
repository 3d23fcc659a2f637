/*
 * Shows an error notification when the custom_bar button is clicked while the page cache holds a
 * non-blank entry under ImageList_UploadingImg: followed by this page's id. registerListener has
 * to attach the click listener first, or click is never reached for that button.
 */
package kd.bos.form.plugin.attachment.testPlugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;

public class ImageListUploadingForMobileTest extends AbstractMobFormPlugin implements ClickListener {
    private static final String BOS_ATTACHMENT = "bos-attachment";

    @Override
    public void registerListener(EventObject e) {
        Button button = (Button) this.getControl("custom_bar");
        button.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Control button = (Control) evt.getSource();
        if ("custom_bar".equals(button.getKey())) {
            IPageCache cache = this.getView().getService(IPageCache.class);
            // The key ends with the page id, so only the entry written for this page is read.
            String uploadingAttJson = cache.get("ImageList_UploadingImg:" + this.getView().getPageId());
            if(StringUtils.isNotBlank(uploadingAttJson)) {
                this.getView().showErrorNotification(ResManager.loadKDString("有正在上传的图片（自定义的提示语）", "AttachmentAction_2", "bos-attachment", new Object[0]));
            }
        }
    }
}
