/*
 * On the bindingatt toolbar click, takes the file path of the first attachment in attachmentfield
 * and resolves it to a stored path. It then binds that file to the attachment panel
 * attachmentpanelext of the current bill through AttachmentServiceHelper. Outcomes are shown as
 * notifications, and the view is refreshed on success.
 */
package kd.bos.form.plugin.attachment.testPlugin;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttDto;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * @Description: 功能描述 附件绑定测试
 */
public class AttachBindingTestPlugin extends AbstractFormPlugin implements ItemClickListener {
    private static final Log log = LogFactory.getLog(AttachBindingTestPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar bindingButton = this.getControl("tbmain");
        bindingButton.addItemClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("bindingatt".equals(evt.getItemKey())) {
            List<AttDto> attDtoList = new ArrayList<>();
            AttDto attDto = new AttDto();
            // Failures in this block are only logged, for example a url without path= making
            // split(...)[1] throw, or an empty field. Binding still runs below with whatever
            // attDto fields were set.
            try {
                //附件字段
                String path = this.getModel().getDataEntity().getDynamicObjectCollection
                        ("attachmentfield").get(0).getDynamicObject("fbasedataid").getString("url").split("path=")[1];
                path = URLDecoder.decode(path, "utf-8");
                // replaceAll rewrites every // pair in one pass, and the loop repeats while the
                // start still has two slashes: ///a//b becomes //a/b, then /a/b.
                while (path.startsWith("//")) {
                    path = path.replaceAll("//", "/");
                }
                path = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(path);
                //以附件字段为例
                attDto.setPath(path);
                attDto.setAttKey("attachmentpanelext");     //附件面板标识
                // The size result is turned into text and parsed back as a long.
                attDto.setSize(Long.parseLong(String.valueOf(AttachmentServiceHelper.getFileSizeByPath(attDto.getPath()))));
            } catch (Exception e) {
                log.error(e);
            }
            try {
                attDtoList.add(attDto);
                Map<String, Object> param = AttachmentServiceHelper.genBindingParam(
                        this.getModel().getDataEntityType().getName(),
                        this.getModel().getDataEntity().getPkValue().toString(), attDtoList);

                // The success entry decides the outcome; on failure the service's message is shown
                // after failed :.
                Map<String, Object> resultMap = AttachmentServiceHelper.bindingAttachment(param);
                if ((Boolean) resultMap.get("success")) {
                    this.getView().updateView();
                    this.getView().showSuccessNotification("success");
                } else {
                    this.getView().showErrorNotification("failed : " + resultMap.get("message"));
                }
            } catch (Exception e) {
                this.getView().showErrorNotification("failed : " + e);
            }
        }
    }
}
