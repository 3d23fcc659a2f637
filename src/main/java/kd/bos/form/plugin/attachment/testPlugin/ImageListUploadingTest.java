/*
 * Bill plugin that listens for item clicks on the tbmain toolbar and for upload events of the
 * imagelistap image list. Clicking custom_bar reads the page cache entry ImageList_UploadingImg:
 * plus the page id and shows an error notification when that value is non-blank. Removing an image
 * from the list shows a plain tip instead.
 */
package kd.bos.form.plugin.attachment.testPlugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.control.ImageList;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class ImageListUploadingTest extends AbstractBillPlugIn implements UploadListener, ItemClickListener {
    private static final String BOS_ATTACHMENT = "bos-attachment";
    private static final String KEY_IMAGE_LIST = "imagelistap";

    public ImageListUploadingTest() {
    }

    @Override
    public void registerListener(EventObject e) {
        // Item clicks from tbmain reach itemClick only through this registration, so the
        // custom_bar check depends on it.
        this.addItemClickListeners(new String[]{"tbmain"});
        ImageList imageList = (ImageList) this.getView().getControl(KEY_IMAGE_LIST);
        imageList.addUploadListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("custom_bar".equals(evt.getItemKey())) {
            IPageCache cache = this.getView().getService(IPageCache.class);
            String uploadingAttJson = cache.get("ImageList_UploadingImg:" + this.getView().getPageId());
            // A missing or blank cache value means no image is being uploaded, so no message is
            // shown.
            if (StringUtils.isNotBlank(uploadingAttJson)) {
                this.getView().showErrorNotification(ResManager.loadKDString("有正在上传的图片（自定义的提示语）", "AttachmentAction_2", "bos-attachment", new Object[0]));
            }
        }
    }

    @Override
    public void remove(UploadEvent evt) {
        this.getView().showTipNotification("functioning");
    }
}
