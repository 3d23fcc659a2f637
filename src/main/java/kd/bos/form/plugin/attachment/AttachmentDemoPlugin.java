/*
 * A demonstration form plugin for attachment panels. It registers for upload events on the
 * "attachmentpanel" control and for item clicks on the "tbmain" toolbar. After data binding it
 * gives every attachment a four-flag "visible" string and sends the list back to the client. The
 * toolbar items can bind the file of the first "attachmentfield" row to the current bill, append
 * an attachment row to a fixed bill and save it, or stream a local zip through the temp file cache
 * to the browser. After every item click the panel's metadata gets "sct" set to true. Most other
 * event hooks do nothing.
 */
package kd.bos.form.plugin.attachment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.AttachmentOperaClickEvent;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadWaterMarkInfoEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.watermark.WaterMark;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentDemoPlugin extends AbstractFormPlugin implements UploadListener, AttachmentOperaClickListener {
    private static final Log log = LogFactory.getLog(AttachmentDemoPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The key must match the panel on the form; without this registration upload() would never
        // be called.
        AttachmentPanel filePanel = this.getControl("attachmentpanel");
        filePanel.addUploadListener(this);
        // Routes clicks on the "tbmain" toolbar items to itemClick below.
        this.addItemClickListeners("tbmain");
    }

    public void setWaterMarkInfo(LoadWaterMarkInfoEventArgs e) {
        WaterMark waterMark = e.getWaterMark();
        waterMark.setText("");
    }

    public void loadData(LoadDataEventArgs e) {
        e.getSource();
    }

    @Override
    public void attachmentOperaClick(AttachmentOperaClickEvent e) {
    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        //do nothing
    }

    @Override
    public void upload(UploadEvent evt) {
        AttachmentPanel pane = this.getControl("attachmentpanel");
        pane.getAttachmentData();
    }

    @Override
    public void afterUpload(UploadEvent evt) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
        // do nothing
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
        // do nothing
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        AttachmentPanel panel = this.getControl("attachmentpanel");
        List<Map<String, Object>> attachmentData = panel.getAttachmentData();
        // Each flag is "1" and they are joined in the order preview, download, delete, rename, so
        // every attachment ends up with "1111".
        for (Map<String, Object> attachmentMap : attachmentData) {
            String visiablePreview = "1"; // 1：true
            String visiableDownload = "1"; // 1：true
            String visiableDelete = "1";// 1：true
            String visiableRename = "1"; // 1：true

            attachmentMap.put("visible", visiablePreview + visiableDownload + visiableDelete + visiableRename);

        }

        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // Edits to the maps only reach the browser through this call, which replaces the panel's
        // whole "data" property with the edited list.
        clientViewProxy.setEntryProperty("attachmentpanel", "data", attachmentData);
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

        System.out.println();

    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        if ("bindingatt".equals(evt.getItemKey())) {
            List<AttDto> attDtoList = new ArrayList<>();
            AttDto attDto = new AttDto();
            try {
                // The path is the part of the first attachment row's url after "path="; a url
                // without that marker makes [1] throw, and the catch below logs it, leaving attDto
                // without a path.
                String path = this.getModel().getDataEntity().getDynamicObjectCollection("attachmentfield").get(0).getDynamicObject("fbasedataid").getString("url").split("path=")[1];
                path = URLDecoder.decode(path, "utf-8");
                // replaceAll collapses every "//" and the loop repeats while the string still
                // starts with one; for example "///a/b" becomes "//a/b" and then "/a/b".
                while (path.startsWith("//")) {
                    path = path.replaceAll("//", "/");
                }
                attDto.setPath(path);
                attDto.setAttKey("attachmentfield");
                // The size comes from the attachment service for the decoded path; String.valueOf
                // then parseLong turns whatever number it returns into a long.
                attDto.setSize(Long.parseLong(String.valueOf(AttachmentServiceHelper.getFileSizeByPath(attDto.getPath()))));
            } catch (Exception e) {
                log.error(e);
            }
            // Runs even when the block above failed. Any exception here, including a result
            // without a "success" key that unboxes to null, ends in an error notification and is
            // not thrown.
            try {
                attDtoList.add(attDto);
                Map<String, Object> bindingParam = AttachmentServiceHelper.genBindingParam(this.getModel().getDataEntityType().getName(), this.getModel().getDataEntity().getPkValue().toString(), attDtoList);
                Map<String, Object> resultMap = AttachmentServiceHelper.bindingAttachment(bindingParam);
                if ((Boolean) resultMap.get("success")) {
                    // Refreshes the view so the newly bound attachment shows before the success
                    // notice.
                    this.getView().updateView();
                    this.getView().showSuccessNotification("success");
                } else {
                    this.getView().showErrorNotification("failed : " + resultMap.get("message"));
                }
            } catch (Exception e) {
                this.getView().showErrorNotification("failed : " + e);
            }
        } else if ("getattbyformid".equals(evt.getItemKey())) {
            Long pkValue = 1053385955072809984L;
            // Loads one bill of entity "t_bos_mi0520" by a fixed primary key; the new row below
            // points at another fixed key, and the bill is saved right away.
            DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(986874201962977280L, "t_bos_mi0520");

            dataEntity.getDynamicObjectCollection("attachmentfield1").addNew().set("fbasedataid_id", pkValue); // * 字段子实体主键
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        } else if ("baritemap1".equals(evt.getItemKey())) {
            this.getView().openUrl("");
        } else if ("baritemap6".equals(evt.getItemKey())) {
            // The temp file cache turns the stream into a downloadable URL; 1800 is its lifetime
            // argument.
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            File file = new File("C:" + File.separator + "test.zip");
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                String tempUrl = cache.saveAsFullUrl("test.zip", in, 1800);
                // Sends the temp URL to the client so the browser starts the download.
                this.getView().download(tempUrl);
            } catch (FileNotFoundException e) {
                // Only a missing file is caught here; other exceptions from the cache still close
                // the stream in finally and then propagate.
                log.error(e);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e1) {
                    log.error(e1);
                }

            }


        } else if ("baritemap".equals(evt.getItemKey())) {
        }
        // Runs after every item click, including keys that match no branch.
        Map<String, Object> meta = new HashMap();
        meta.put("sct", true);
        this.getView().updateControlMetadata("attachmentpanel", meta);
    }


}
