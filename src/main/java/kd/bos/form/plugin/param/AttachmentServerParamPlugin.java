/*
 * Backs the attachment parameter form. On a new record it fills in a default maximum upload size
 * and the rate-limit summaries. Clicking certain fields opens a modal sub-form. The close callback
 * writes what that sub-form returns back into the model. Upload and download limits each use two
 * fields: a JSON content field holding per-second, per-minute, per-hour and per-day counts, and a
 * display field holding the readable summary that formatConfigTips builds from that JSON.
 * propertyChanged keeps each pair consistent when the display field is cleared.
 */
package kd.bos.form.plugin.param;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.param.util.ParamDealUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 附件参数配置
 *
 */
public class AttachmentServerParamPlugin extends AbstractFormPlugin {
    // 限制单个文件上传大小
    private static final String FIELD_MAXUPLOADSIZE = "maxuploadsize";
    // 禁止上传文件类型

    private static final String FIELD_FORBIDFILETYPE = "forbidfiletype";
    /**
     * Each FORM_ id is also the action id of its close callback, which is how closedCallBack tells
     * which dialog closed.
     */
    private static final String FORM_FORBIDFILETYPE = "bos_forbidfiletype";
    // 文件服务类型配置

    private static final String FIELD_PREVIEWCONFIG = "previewconfig";
    /**
     * Clicking this display field opens the preview sub-form, but the value passed in and stored
     * back is the one in FIELD_PREVIEWCONFIG.
     */
    private static final String FIELD_PREVIEWCONFIG_SHOWINFO = "previewconfig_show";
    private static final String FORM_PREVIEWCONFIG = "bos_attach_previewconfig";
    // 文件服务管理

    private static final String FIELD_MANAGERSERVICE = "managerservice";
    private static final String FORM_MANAGERSERVICE = "bos_attach_managerservice";
    // 上传限制
    private static final String FIELD_UPLOADLIMIT = "uploadlimit";
    /**
     * JSON content behind the upload display field; it is what gets passed to and replaced from
     * the upload-limit dialog.
     */
    private static final String FIELD_UPLOADLIMIT_CONTENT = "uploadlimitcontent";
    private static final String FORM_UPLOADLIMIT = "bos_attach_uploadlimit";
    // 下载限制
    private static final String FIELD_DOWNLOADLIMIT = "downloadlimit";
    private static final String FIELD_DOWNLOADLIMIT_CONTENT = "downloadlimitcontent";
    private static final String FORM_DOWNLOADLIMIT = "bos_attach_downloadlimit";
    // 限制每秒次数
    private static final String FIELD_SECONDLIMIT = "secondlimit";

    // 限制每分钟次数
    private static final String FIELD_MINUTELIMIT = "minutelimit";
    // 限制每小时次数
    private static final String FIELD_HOURLIMIT = "hourlimit";
    // 限制每天次数
    private static final String FIELD_DAYLIMIT = "daylimit";
    private static final String BOS_ATTACHMENT = "bos-attachment";
    /**
     * Divisor applied to the file service's maxUploadSize value to get the number stored in
     * maxuploadsize; for example 52428800 / 1048576 = 50.
     */
    private static final int FILE_SIZE_DIVISOR = 1048576;
    /**
     * Fallback for maxuploadsize when the file service reports zero or less.
     */
    private static final long DEFAULT_SIZE = 50L;
    private static final Log log = LogFactory.getLog(AttachmentServerParamPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Only these keys reach click; a new dialog field must be added here as well as to the
        // click branches.
        addClickListeners(FIELD_FORBIDFILETYPE, FIELD_PREVIEWCONFIG, FIELD_MANAGERSERVICE, FIELD_UPLOADLIMIT,
                FIELD_DOWNLOADLIMIT, FIELD_PREVIEWCONFIG_SHOWINFO);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Sets the upload display field's metadata so it shows no clear button before its value is
        // filled below.
        hideUploadLimitFork();
        // 针对初始化单据内容，为空的情况，获得上传附件大小的默认值
        int maxSize = (int) getModel().getValue(FIELD_MAXUPLOADSIZE);
        if (maxSize == 0) {
            // 如果配置的值小于等于0， 或者没有配置的时候，设置为默认值50M
            Long kb = FileServiceFactory.getAttachmentFileService().maxUploadSize();
            long mb;
            if (kb <= 0) {
                mb = DEFAULT_SIZE;
            } else {
                mb = kb / FILE_SIZE_DIVISOR;
            }
            // Narrowed to int because the field holds an Integer; the result is service value /
            // 1048576, or 50.
            getModel().setValue(FIELD_MAXUPLOADSIZE, (int) mb);
        }
        String uploadLimitContent = (String)getModel().getValue(FIELD_UPLOADLIMIT_CONTENT);
        String configTipsUpload;
        if (StringUtils.isNotBlank(uploadLimitContent)) {
            // Stored JSON is parsed back into a map so the display text is rebuilt from the saved
            // counts.
            configTipsUpload = formatConfigTips("upload", (Map<String, String>) SerializationUtils.fromJsonString(uploadLimitContent, Map.class));
        } else {
            // With no stored upload limit, a default is seeded: only the daily count, 150000, is
            // set and the other three are blank. With the default resource text the display then
            // reads "150000次/天".
            Map<String, String> config = new HashMap();
            config.put("secondlimit", "");
            config.put("minutelimit", "");
            config.put("hourlimit", "");
            config.put("daylimit", "150000");
            getModel().setValue(FIELD_UPLOADLIMIT_CONTENT, SerializationUtils.toJsonString(config));
            configTipsUpload = formatConfigTips("upload", config);
        }
        getModel().setValue(FIELD_UPLOADLIMIT, configTipsUpload);
        String downloadLimitContent = (String)getModel().getValue(FIELD_DOWNLOADLIMIT_CONTENT);
        // Download limits get no default; the display is only rebuilt when content already exists.
        if(StringUtils.isNotBlank(downloadLimitContent)){
            String configTips = formatConfigTips("download", (Map<String, String>) SerializationUtils.fromJsonString(downloadLimitContent, Map.class));
            getModel().setValue(FIELD_DOWNLOADLIMIT, configTips);
        }


    }

    // 隐藏上传限制清理按钮
    private void hideUploadLimitFork() {
        // The metadata is nested as {item: {showClearButton: false}} and applied to the
        // uploadlimit control.
        Map<String,Object> meta = new HashMap<>();
        Map<String,Object> itemMap  = new HashMap<>();
        itemMap.put("showClearButton", false);
        meta.put("item",itemMap);
        getView().updateControlMetadata("uploadlimit", meta);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Blanking a display field nulls its JSON content too, so the next dialog opens without
        // parameters instead of with stale counts.
        if (FIELD_UPLOADLIMIT.equals(fieldName)) {
            if (StringUtils.isBlank(changeSet[0].getNewValue())) {
                getModel().setValue(FIELD_UPLOADLIMIT_CONTENT, null);
            }
        }
        if (FIELD_DOWNLOADLIMIT.equals(fieldName)) {
            if (StringUtils.isBlank(changeSet[0].getNewValue())) {
                getModel().setValue(FIELD_DOWNLOADLIMIT_CONTENT, null);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // Every registered key is a control, so the source is cast directly.
        Control c = (Control) evt.getSource();
        if (FIELD_FORBIDFILETYPE.equals(c.getKey())) {
            showAttahConfigFrom(FORM_FORBIDFILETYPE, FIELD_FORBIDFILETYPE);
        } else if (FIELD_PREVIEWCONFIG_SHOWINFO.equals(c.getKey())) {
            showAttahConfigFrom(FORM_PREVIEWCONFIG, FIELD_PREVIEWCONFIG);

        } else if (FIELD_MANAGERSERVICE.equals(c.getKey())) {
            showAttahConfigFrom(FORM_MANAGERSERVICE, FIELD_MANAGERSERVICE);

        } else if (FIELD_UPLOADLIMIT.equals(c.getKey())) {
            // For the limit dialogs, the JSON content field is passed rather than the display
            // text.
            showAttahConfigFrom(FORM_UPLOADLIMIT, FIELD_UPLOADLIMIT_CONTENT);

        } else if (FIELD_DOWNLOADLIMIT.equals(c.getKey())) {
            showAttahConfigFrom(FORM_DOWNLOADLIMIT, FIELD_DOWNLOADLIMIT_CONTENT);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The forbidden-type dialog returns a plain string, which is stored as is; a null return
        // leaves the field unchanged.
        if (FORM_FORBIDFILETYPE.equals(e.getActionId()) && null != e.getReturnData()) {
            String forbidfiletype = (String) e.getReturnData();
            getModel().setValue(FIELD_FORBIDFILETYPE, forbidfiletype);

        } else if (FORM_PREVIEWCONFIG.equals(e.getActionId()) && e.getReturnData() != null) {
            if (null != e.getReturnData()) {
                // The returned data is handed with the model to
                // ParamDealUtil.setValue4PreviewConfig and then saved as JSON in previewconfig.
                ParamDealUtil.setValue4PreviewConfig(getModel(),e.getReturnData());
            }
            getModel().setValue(FIELD_PREVIEWCONFIG, SerializationUtils.toJsonString(e.getReturnData()));

        } else if (FORM_MANAGERSERVICE.equals(e.getActionId())) {
            // A null return leaves the field untouched; an empty map clears it to "" rather than
            // storing "{}".
            Map returnData = (Map) e.getReturnData();
            if (returnData != null) {
                getModel().setValue(FIELD_MANAGERSERVICE,
                        returnData.size() == 0 ? "" : SerializationUtils.toJsonString(e.getReturnData()));
            }
        } else if (FORM_UPLOADLIMIT.equals(e.getActionId())) {
            setUserConfig(e, FIELD_UPLOADLIMIT, FIELD_UPLOADLIMIT_CONTENT);
        } else if (FORM_DOWNLOADLIMIT.equals(e.getActionId())) {
            setUserConfig(e, FIELD_DOWNLOADLIMIT, FIELD_DOWNLOADLIMIT_CONTENT);
        }
    }

    /**
     * Builds a modal dialog for formId, seeds it with the field's current value and registers this
     * plugin for the close callback.
     */
    private void showAttahConfigFrom(String formId, String fieldKey) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Object fieldKeyValue = getModel().getValue(fieldKey);
        // Blank values pass no parameters. Every field except forbidfiletype is parsed as JSON, so
        // its stored text must be a JSON object or parsing fails.
        if (StringUtils.isNotBlank(fieldKeyValue)) {
            // 禁止上传的文件类型存的是逗号分隔的后缀而不是 JSON，按字段标识传给弹窗
            Map<String,Object> params = FIELD_FORBIDFILETYPE.equals(fieldKey) ? new HashMap<>(Collections.singletonMap(fieldKey, fieldKeyValue))
                    : SerializationUtils.fromJsonString(fieldKeyValue.toString(), Map.class);
            parameter.setCustomParams(params);
        }
        // Using formId as the action id ties the close event back to the matching closedCallBack
        // branch.
        CloseCallBack callBack = new CloseCallBack(this, formId);
        parameter.setCloseCallBack(callBack);
        getView().showForm(parameter);
    }

    /**
     * Writes a limit dialog's result as JSON into the content field and its summary into the
     * display field. A null result changes neither field; an empty map stores "" and an empty
     * summary.
     */
    private void setUserConfig(ClosedCallBackEvent e, String showFieldKey, String contentFieldKey) {
        Map<String, String> returnData = (Map<String, String>) e.getReturnData();
        if (returnData != null) {
            getModel().setValue(contentFieldKey,
                    returnData.size() == 0 ? "" : SerializationUtils.toJsonString(returnData));
            // Any display key other than uploadlimit is treated as download.
            String tipsType = FIELD_UPLOADLIMIT.equals(showFieldKey) ? "upload" : "download";
            String configTips = formatConfigTips(tipsType, returnData);
            getModel().setValue(showFieldKey, configTips);
        }
    }

    /**
     * Appends each limit that is non-blank and positive, in second, minute, hour, day order, using
     * a resource text followed by a full-width comma, then drops the last comma. For example,
     * minutelimit "10" and daylimit "150000" with the others blank give "10次/分钟，150000次/天". A
     * non-numeric count throws NumberFormatException, and zero or negative counts are omitted.
     */
    private String formatConfigTips(String tipsType, Map<String, String> configContentMap) {
        StringBuilder configTips = new StringBuilder();
        String secondlimit = configContentMap.get(FIELD_SECONDLIMIT);
        String minutelimit = configContentMap.get(FIELD_MINUTELIMIT);
        String hourlimit = configContentMap.get(FIELD_HOURLIMIT);
        String daylimit = configContentMap.get(FIELD_DAYLIMIT);
        // Missing keys come back null and concatenate as text, so this outer test can pass even
        // then; the per-field checks below still skip them.
        if (StringUtils.isNotBlank(secondlimit + minutelimit + hourlimit + daylimit)) {
            if (StringUtils.isNotBlank(secondlimit) && Long.parseLong(secondlimit) > 0) {
                configTips.append(String.format(ResManager.loadKDString("%1$s次/秒%2$s","AttachUploadLimitPlugin_1",BOS_ATTACHMENT),secondlimit,"，"));
            }
            if (StringUtils.isNotBlank(minutelimit) && Long.parseLong(minutelimit) > 0) {
                configTips.append(String.format(ResManager.loadKDString("%1$s次/分钟%2$s","AttachUploadLimitPlugin_2",BOS_ATTACHMENT),minutelimit,"，"));
            }
            if (StringUtils.isNotBlank(hourlimit) && Long.parseLong(hourlimit) > 0) {
                configTips.append(String.format(ResManager.loadKDString("%1$s次/小时%2$s","AttachUploadLimitPlugin_3",BOS_ATTACHMENT),hourlimit,"，"));
            }

            if (StringUtils.isNotBlank(daylimit) && Long.parseLong(daylimit) > 0) {
                configTips.append(String.format(ResManager.loadKDString("%1$s次/天%2$s","AttachUploadLimitPlugin_4",BOS_ATTACHMENT),daylimit,"，"));
            }
            if(configTips.length()!=0){
                // Removes the comma appended after the final entry; when nothing was appended the
                // builder stays empty.
                configTips.deleteCharAt(configTips.length()-1);
            }
        }
        log.debug("kd.bos.form.plugin.param.AttachmentServerParamPlugin.formatConfigTips --- 5" + configTips);
        return configTips.toString();
    }

}
