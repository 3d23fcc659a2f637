/*
 * On a mobile form, fills the image list imagelistap of a new record with one image whose full URL
 * is built from a fixed stored path. On each image removal it shows a tip saying whether the
 * removed url arrived as the text null.
 */
package kd.bos.form.plugin.attachment.testPlugin;

import java.util.EventObject;

import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.ImageList;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.url.UrlService;

/**
 * @Description: 功能描述 测试移动端图片列表的删除事件，
 *按删除时返回的url是否为"null"给出提示
 */
public class ImageListRemoveForMobileTest extends AbstractMobFormPlugin implements UploadListener, ItemClickListener {
    private static final String KEY_IMAGE_LIST = "imagelistap";

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("tbmain");

        ImageList imageList = this.getView().getControl(KEY_IMAGE_LIST);
        imageList.addUploadListener(this);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        String[] url = new String[1];
        // The list value is set as a plain string array of URLs, unlike ImageListRemoveTest, which
        // sends maps with url, name and status.
        url[0] = UrlService.getImageFullUrl(FileServiceExtFactory.getAttachFileServiceExt().getRealPath("/1ac87ecca8a5a400"));
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty(KEY_IMAGE_LIST, "v", url);
    }


    @Override
    public void remove(UploadEvent evt) {
        // One tip is shown for each removed url.
        for (Object url : evt.getUrls()) {
            if ("null".equals(url)) {
                this.getView().showTipNotification("portal send message without url");
            }else{
                this.getView().showTipNotification("portal send message with right url");
            }
        }
    }
}
