/*
 * Binds files to the current bill as attachments in two ways: files uploaded through the tbmain
 * toolbar, and, on the bindingatt toolbar item, the file already held in the first row of
 * attachmentfield. Both paths turn a URL-decoded path into an AttDto with a key and a size. They
 * then build binding parameters from the entity name and primary key, call
 * AttachmentServiceHelper.bindingAttachment, and either refresh the view or show the returned
 * message. registerListener must run first, because it wires up both the item clicks and the
 * upload listener. Most other handlers are empty or only pass the event to the superclass.
 */
package kd.bos.form.plugin;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.AttachmentOperaClickEvent;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttDto;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class AttachmentTestPlugin extends AbstractFormPlugin implements UploadListener,AttachmentOperaClickListener {

    private static final Log log = LogFactory.getLog(AttachmentTestPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers item clicks for tbmain so that itemClick receives the bindingatt key.
        this.addItemClickListeners(new String[] { "tbmain"});
        final Toolbar toolbar = (Toolbar)this.getControl("tbmain");
        toolbar.addUploadListener((UploadListener)this);
    }

    public void loadData(LoadDataEventArgs e) {
        e.getSource();
    }

    public void attachmentOperaClick(AttachmentOperaClickEvent e) {

    }

    /**
     * Each URL is bound in its own call with a one-element list, so a failing file does not stop
     * the rest, and each file shows its own notification.
     */
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        for(Object o : urls) {
            String path = (String) o;
            List<AttDto> attDtoList = new ArrayList<>();
            AttDto attDto = new AttDto();
            try {
                // Decoding turns a path such as a%2Fb.txt into a/b.txt; if decoding throws, the
                // raw path is encoded instead and the error is logged.
                path = URLDecoder.decode(path, "utf-8");
            } catch (Exception e) {
                path = URLEncoder.encode(path);
                log.error(e);
            }
            try {
                // replaceAll collapses every double slash in the path, not only the leading one,
                // and the loop repeats while a leading double slash remains: ///x becomes //x,
                // then /x.
                while (path.startsWith("//")) {
                    path = path.replaceAll("//","/");
                }
                attDto.setPath(path);
                attDto.setAttKey("attachmentfield");
                // The size goes through String.valueOf and Long.parseLong, so whatever
                // getFileSizeByPath returns must print as a whole number; otherwise the catch
                // below applies.
                attDto.setSize(Long.parseLong(String.valueOf(AttachmentServiceHelper.getFileSizeByPath(attDto.getPath()))));
            } catch (Exception e) {
                // Any failure in path cleanup or size lookup falls back to a fixed size of 1000,
                // and the binding still goes ahead.
                attDto.setSize(1000L);
                log.error(e);
            }

            try {
                attDtoList.add(attDto);
                // The bill is identified by its entity type name and its primary key as a string.
                Map<String, Object> bindingParam = AttachmentServiceHelper
                        .genBindingParam(this.getModel().getDataEntityType().getName(), this.getModel().getDataEntity().getPkValue().toString(), attDtoList);
                Map<String, Object> resultMap = AttachmentServiceHelper
                        .bindingAttachment(bindingParam);
                // The success flag is unboxed from the result map, so a missing success entry
                // throws and ends in the catch as a failure notification.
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

    public void afterUpload(UploadEvent evt) {

    }

    public void beforeUpload(BeforeUploadEvent evt) {

    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
    }


    @Override
    public void afterBindData(EventObject e) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    public void createNewData(BizDataEventArgs e) {
        System.out.println();
    }

    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Binds the file already stored in the first attachmentfield row to attachmentpanel, using
        // the path taken from that file's url.
        if ("bindingatt".equals(evt.getItemKey())) {
            List<AttDto> attDtoList = new ArrayList<>();
            AttDto attDto = new AttDto();
            try {
                // Takes the text after path= in the url. A url without path= makes index 1 out of
                // range; the error is logged and binding still runs with an AttDto that has no
                // path or size.
                String path = this.getModel().getDataEntity().getDynamicObjectCollection("attachmentfield").get(0).getDynamicObject("fbasedataid").getString("url").split("path=")[1];
                path = URLDecoder.decode(path, "utf-8");
                while (path.startsWith("//")) {
                    path = path.replaceAll("//","/");
                }
                attDto.setPath(path);
                attDto.setAttKey("attachmentpanel");
                attDto.setSize(Long.parseLong(String.valueOf(AttachmentServiceHelper.getFileSizeByPath(attDto.getPath()))));
            } catch (Exception e) {
                log.error(e);
            }

            try {
                attDtoList.add(attDto);
                Map<String, Object> bindingParam = AttachmentServiceHelper
                        .genBindingParam(this.getModel().getDataEntityType().getName(), this.getModel().getDataEntity().getPkValue().toString(), attDtoList);
                Map<String, Object> resultMap = AttachmentServiceHelper
                        .bindingAttachment(bindingParam);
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
