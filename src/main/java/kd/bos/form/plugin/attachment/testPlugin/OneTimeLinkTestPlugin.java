/*
 * Builds a one-time download link for a file uploaded through the tbmain toolbar and shows it to
 * the user as a tip. The upload callback key picks the branch: tempupload and persistupload run
 * the same steps, and any other key does nothing. Each branch wraps the first uploaded URL, the
 * current entity's type name and its primary key into a DisposableUrlParam. It then passes that to
 * AttachmentServiceHelper.genCustomAttachUrl and appends the returned link to the notification
 * text.
 */
package kd.bos.form.plugin.attachment.testPlugin;

import java.util.EventObject;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class OneTimeLinkTestPlugin extends AbstractFormPlugin implements UploadListener{
    @Override
    public void registerListener(EventObject e) {
        Toolbar toolBar = (Toolbar) this.getView().getControl("tbmain");
        // Without this registration upload is never called for uploads started from the toolbar.
        toolBar.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        // The callback key tells which upload fired. Only element 0 of getUrls is used below, so
        // any further files in the same upload get no link.
        String uploadKey = evt.getCallbackKey();
        if (StringUtils.equals("tempupload", uploadKey)) {
            // 通过临时上传获取附件url后，可在控件后台事件upload回调中进行临时下载
            // 临时下载，获取指定权限到期的下载链接
            DisposableUrlParam disposableUrlParam = new DisposableUrlParam((String) evt.getUrls()[0],
                getView().getModel().getDataEntity().getDataEntityType().getName(),
                getView().getModel().getDataEntity().getPkValue(),"2NJ5XVVCMBCL");
            String singleUseUrl = AttachmentServiceHelper.genCustomAttachUrl(disposableUrlParam);
            // 将链接提示在客户端
            this.getView().showTipNotification("Please copy the one-time download link to your browser for testing:" + singleUseUrl);
        }
        if (StringUtils.equals("persistupload", uploadKey)) {
            // 通过持久化上传获取附件url后，可在控件后台事件upload回调中进行临时下载
            // 临时下载，获取指定权限到期的下载链接
            DisposableUrlParam disposableUrlParam = new DisposableUrlParam((String) evt.getUrls()[0],
                getView().getModel().getDataEntity().getDataEntityType().getName(),
                getView().getModel().getDataEntity().getPkValue(),"2NJ5XVVCMBCL");
            String singleUseUrl = AttachmentServiceHelper.genCustomAttachUrl(disposableUrlParam);
            // 将链接提示在客户端
            this.getView().showTipNotification("Please copy the one-time download link to your browser for testing:" + singleUseUrl);
        }
    }
}
