/*
 * After data binding, rewrites the visible value of every attachment row in the attachmentpanel
 * control and pushes the changed list back to the client.
 */
package kd.bos.form.plugin.attachment.testPlugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;

public class VisibleCommand_0011_TestPlugin extends AbstractBillPlugIn {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        AttachmentPanel panel = this.getControl("attachmentpanel");
        List<Map<String, Object>> attachmentData = panel.getAttachmentData();

        for(Map<String, Object> attachmentMap : attachmentData){
            String visiablePreview = "0";
            String visiableDownload = "0";
            String visiableRename = "1";
            String visiableDelete = "1";

            // The four flags are joined in preview, download, rename, delete order, so each row
            // gets "0"+"0"+"1"+"1" = "0011".
            attachmentMap.put("visible",visiablePreview+visiableDownload+visiableRename+visiableDelete);
        }

        //回传数据到前端页面
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.setEntryProperty("attachmentpanel", "data", attachmentData);
    }
}
