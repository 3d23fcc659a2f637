/*
 * An upload listener on "attachmentpanel" that cancels the upload when any file name contains the
 * localized "取消" (cancel) text.
 */
package kd.bos.form.plugin.attachment;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TestCancelInAttachPlugin extends AbstractFormPlugin implements UploadListener {



    @Override
    public void registerListener(EventObject e) {
        AttachmentPanel attachmentpanel = (AttachmentPanel)this.getControl("attachmentpanel");
        attachmentpanel.addUploadListener(this);
    }

    public void upload(UploadEvent evt) {

        Object[] urls = evt.getUrls();

        Arrays.stream(urls).forEach(
               att->{
                   // Each entry of getUrls is cast to a map and read by its "name" key.
                   Map<String,Object> attMap = (Map<String, Object>) att;
                   Object name = attMap.get("name");
                   if(name.toString().contains(ResManager.loadKDString("取消","AttachmentAction_31","bos-attachment"))){
                      // The cancel flag is never reset, so one matching name cancels the whole
                      // upload even if later files do not match.
                      evt.setCancel(true);
                   }
                   return;
               });

    }


}
