/*
 * Backs the file-service configuration form: it sets help links and defaults when the form opens,
 * keeps paired preview and edit fields equal while the user edits, and blocks an operation when
 * fields required by the chosen preview or edit option are blank. afterCreateNewData may first
 * migrate older settings from the public parameter template and then fills the default preview and
 * edit types. propertyChanged checks the callback-parameter fields, copies a value to its twin
 * field and then applies linkage rules between the button groups. beforeDoOperation builds
 * label-to-field maps from the selected button groups and cancels with one combined message that
 * lists every empty field. All state lives in the form model; the class holds only constants.
 */
package kd.bos.form.plugin.param;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.CustomParam;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.param.util.ParamDealUtil;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ShowFileServiceConfigPlugin extends AbstractFormPlugin {

    /**
     * Field keys of the preview section. Most have an edit-section twin ending in 2, or in 1 where
     * the preview key has no suffix, and carryConfigData keeps each pair equal.
     */
    private static final String WPS_APPID_PREVIEW="wpsappid1";

    private static final String WPS_APP_SECRET_PREVIEW="wpsappsecret1";

    private static final String URL="url";

    private static final String CLIENT_ID="clientid";

    private static final String CLIENT_SECRET="clientsecret";

    private static final String T_ID="tid";

    private static final String U_ID="uid";

    private static final String T_ID_SECRET="tidsecret";

    private static final String PREVIEW_STYLE="previewstyle";

    private static final String CUSTOM_PREVIEW_EXT="custompreviewext";

    private static final String PREVIEW_BUTTONGROUP="previewbuttongroup";

    private static final String PREVIEW_PARSING_BUTTONGROUP="previewparsingbuttongroup";

    private static final String EDIT_BUTTONGROUP="editbuttongroup";

    private static final String EDIT_PARSING_BUTTONGROUP="editparsingbuttongroup";

    private static final String APP_PACKAGE_PREVIEW="apppackage1";

    private static final String APP_SECRET_PREVIEW="appsecret1";

    private static final String WPS_FILE_SERVICE_ADDRESS_PREVIEW="wpsfileserviceaddress1";

    private static final String ONLY_OFFICE_SERVICE_ADDRESS_PREVIEW="onlyofficeserviceaddress1";

    private static final String TOMCAT_INTRANET_ADDRESS_PREVIEW="tomcatintranetaddress1";

    /**
     * CLIENTID, UID, TID, CLIENTSECRET, TIDSECRET and CUSTOM_PREVIEWEXT hold the same keys as
     * CLIENT_ID, U_ID, T_ID, CLIENT_SECRET, T_ID_SECRET and CUSTOM_PREVIEW_EXT, so either name
     * reaches the same model field.
     */
    private static final String CLIENTID="clientid";

    private static final String UID="uid";

    private static final String TID="tid";

    private static final String CLIENTSECRET="clientsecret";

    private static final String TIDSECRET="tidsecret";

    private static final String CUSTOM_PREVIEWEXT="custompreviewext";

    private static final String WPS_APPID_EDIT="wpsappid2";

    private static final String WPS_APPSECRET_EDIT="wpsappsecret2";

    private static final String APPPACKAGE_EDIT="apppackage2";

    private static final String APPSECRET_EDIT="appsecret2";

    private static final String WPSFILESERVICEADDRESS_EDIT="wpsfileserviceaddress2";

    private static final String ONLYOFFICESERVICEADDRESS_EDIT="onlyofficeserviceaddress2";

    private static final String TOMCAT_INTRANET_ADDRESS_EDIT="tomcatintranetaddress2";

    private static final String DEFAULT_EDIT_TYPE_TIPS = "defautedittypetips";

    private static final String PREVIEW_CONFIG = "previewconfig";
    private static final String FILE_EDIT_MODE = "file_edit_mode";

    private static final String EDITFILEBYDOCUMENTCENTER = "editfilebydocumentcenter"; // 是否使用金蝶云文档
    private static final String EDITFILEBYOPENPLATFROM = "editfilebyopenplatfrom"; // 是否使用wps云之家
    private static final String EDITFILEBYONLYOFFICE = "editfilebyonlyoffice"; // 是否使用onlyoffice

    /**
     * Key read from the migrated JSON preview configuration; its value becomes the preview button
     * group.
     */
    private static final String PREVIEWTYPE = "previewtype";

    /**
     * Resource project passed to every ResManager.loadKDString lookup in this class.
     */
    private static final String BOS_ATTACHMENT = "bos-attachment";
    private static final String ONLY_OFFICE_DEPLOY_ADDRESS = "onlyofficedeployaddress";
    private static final String ONLY_OFFICE_DEPLOY_ADDRESS_EDIT = "onlyofficedeployaddress1";
    private static final String WPS_V3_DEPLOY_ADDRESS = "wpsv3serveraddress";
    private static final String WPS_V3_DEPLOY_ADDRESS_EDIT = "wpsv3editserveraddress";
    private static final String WPS_PUB_DOMAIN_PREVIEW = "wpspubdowndomain";
    private static final String WPS_PUB_DOMAIN_EDIT = "wpspubdowndomain1";
    private static final String WPS_PRI_DOMAIN_PREVIEW = "wpspridowndomain";
    private static final String WPS_PRI_DOMAIN_EDIT = "wpspridowndomain1";
    private static final String ONLYOFFICE_DOMAIN_PREVIEW = "onlyofficedowndomain";
    private static final String ONLYOFFICE_DOMAIN_EDIT = "onlyofficedowndomain1";
    private static final String WPS_PRI_REPLACE_PREVIEW = "wpspriurlreplace";
    private static final String WPS_PRI_REPLACE_EDIT = "wpspriurlreplace1";
    private static final String WPS_PUB_APPEND_PREVIEW = "wpspubcallbackparam";
    private static final String WPS_PUB_APPEND_EDIT = "wpspubcallbackparam1";
    private static final String WPS_PRI_APPEND_PREVIEW = "wpspricallbackparam";
    private static final String WPS_PRI_APPEND_EDIT = "wpspricallbackparam1";
    private static final String ONLYOFFICE_JWT_KEY_PREVIEW = "jwtsecret";
    private static final String ONLYOFFICE_JWT_KEY_EDIT = "jwtsecret1";

    /**
     * Used both as the cache key when loading this form's saved parameters and as the argument of
     * the migration check.
     */
    public static final String FORM_ID = "bos_fileserverconfig";

    /**
     * Runs before any form operation and cancels it when a field required by the current preview
     * or edit choice is blank.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        boolean isCancel = false;
        StringBuffer mustInputTips = new StringBuffer();
        List<String> previewTipsList = new ArrayList<>();
        List<String> editTipsList = new ArrayList<>();
        // Button-group values are strings such as "1" to "5". A null group matches no branch in
        // the map builders, so that section then requires nothing.
        String previewbuttongroup = (String) getView().getModel().getValue(PREVIEW_BUTTONGROUP);
        String previewparsingbuttongroup = (String) getView().getModel().getValue(PREVIEW_PARSING_BUTTONGROUP);
        String editbuttongroup = (String) getView().getModel().getValue(EDIT_BUTTONGROUP);
        String editparsingbuttongroup = (String)getView().getModel().getValue(EDIT_PARSING_BUTTONGROUP);
        // Each map pairs a prompt label with the model key that must be filled. An empty map means
        // that section requires nothing.
        Map<String, String> previewCheckMap = genPreviewCheckMap(previewbuttongroup,previewparsingbuttongroup);
        Map<String, String> editCheckMap = genEditCheckMap(editbuttongroup,editparsingbuttongroup);

        //  判断是否需要提示必填信息
        isCancel = genPreviewTipsList(previewTipsList, isCancel, previewCheckMap);
        // isCancel is passed through both checks, so a blank field in either section cancels. The
        // second call can keep the flag true or set it, but never clears it.
        isCancel = genEditTipsList(editTipsList, isCancel, editCheckMap);

        // 提示必填信息
        if(isCancel){
            // Cancelling stops the pending operation, and the message built below is the text
            // shown to the user.
            args.setCancel(true);
            //  拼接提示信息
            mustInputTips.append(ResManager.loadKDString("请填写", "AttachmentAction_8", BOS_ATTACHMENT));
            if(!CollectionUtils.isEmpty(previewTipsList)){
                doAppend(ResManager.loadKDString("文件预览配置参数：", "AttachmentAction_9", BOS_ATTACHMENT), previewTipsList, mustInputTips);
            }
            if(!CollectionUtils.isEmpty(editTipsList)){
                // The separator is written only when both sections have missing fields. For
                // example, preview [A] and edit [B] give the lead text, the preview prefix, A, the
                // separator, the edit prefix, B, then the closing full stop.
                if(!CollectionUtils.isEmpty(previewTipsList)){
                    mustInputTips.append("；");
                }
                doAppend(ResManager.loadKDString("文件编辑配置参数：", "AttachmentAction_10", BOS_ATTACHMENT), editTipsList, mustInputTips);
            }
            mustInputTips.append("。");
            args.setCancelMessage(mustInputTips.toString());
        }
    }

    /**
     * Runs on each model field change in a fixed order: check the four callback-parameter fields,
     * copy the value to its twin, apply edit-option linkage, then apply preview-to-edit linkage
     * only when no configuration is cached.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String changeKey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first entry of the change set is used. A null new value becomes an empty
        // string, so the later steps see "" instead of null.
        String newValue = Objects.toString(changeSet[0].getNewValue(), "");

        if (changeKey.equals("wpspubcallbackparam")||changeKey.equals("wpspubcallbackparam1")||
                WPS_PRI_APPEND_PREVIEW.equals(changeKey)||WPS_PRI_APPEND_EDIT.equals(changeKey)) {
            // An invalid value is cleared and a tip is shown. The return then skips copying and
            // linkage for that change.
            boolean check = checkAppendParam(newValue);
            if (!check) {
                getModel().setValue(changeKey, null);
                getView().showTipNotification(ResManager.loadKDString("所填的参数格式不符合要求。", "SHOWFILECONFIG_0", BOS_ATTACHMENT));
                return;
            }
        }
        carryConfigData(changeKey,newValue);
        // 判断  联动
        belongToUseSimultaneously(changeKey,newValue);
        // 判断是否需要联动
        Map<String, Object> fileServerConfig = ServiceSvcFactory.getService(IParameterReaderService.class).loadPublicParameterFromCache(FORM_ID);
        // A non-empty cached parameter map for FORM_ID means a configuration already exists. In
        // that case the preview group no longer drives the edit group.
        if(fileServerConfig.size() != 0){
            return;
        }
        belongToPreview(changeKey,newValue);
    }

    /**
     * Points the help hyperlinks at language-specific pages, optionally migrates older settings,
     * then fills the default preview and edit types.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The current request language decides which locale suffix is appended to every help link.
        String curLangTag = RequestContext.getOrCreate().getLang().name();
        String defaultLink="https://help.example/knowledge/specialDetail/294832938980257024?category=459295047108952832&id=456776440604651264&productLineId=29";
        String wpspLink="https://help.example/knowledge/specialDetail/294832938980257024?category=459295047108952832&id=391547168882254592&productLineId=29";
        String onlyLink="https://help.example/knowledge/specialDetail/294832938980257024?category=459295047108952832&id=456770788830478848&productLineId=29";
        String hyperlinkap1212="https://help.example/knowledge/specialDetail/294832938980257024?category=459295047108952832&id=456763574057081344&productLineId=29";
        String hyperlinkap111="https://help.example/knowledge/specialDetail/294832938980257024?category=327807067010834432&id=456765843528101376&productLineId=29";

        // Both Chinese locales get the zh-CN suffix, and every other language gets en-US. The same
        // link string is reused for each pair of preview and edit hyperlinks.
        if (StringUtils.equals(curLangTag,"zh_CN") || StringUtils.equals(curLangTag,"zh_TW")) {
            defaultLink=defaultLink+"&lang=zh-CN";
            wpspLink=wpspLink+"&lang=zh-CN";
            onlyLink=onlyLink+"&lang=zh-CN";
            hyperlinkap1212=hyperlinkap1212+"&lang=zh-CN";
            hyperlinkap111=hyperlinkap111+"&lang=zh-CN";
        }else{
            defaultLink=defaultLink+"&lang=en-US";
            wpspLink=wpspLink+"&lang=en-US";
            onlyLink=onlyLink+"&lang=en-US";
            hyperlinkap1212=hyperlinkap1212+"&lang=en-US";
            hyperlinkap111=hyperlinkap111+"&lang=en-US";
        }
        ((Hyperlink) this.getControl("defaultpreviewtipsdetail")).setUrl(defaultLink);
        ((Hyperlink) this.getControl("wpspreviewtipslink")).setUrl(wpspLink);
        ((Hyperlink) this.getControl("onlyofficetipslink")).setUrl(onlyLink);

        ((Hyperlink) this.getControl("hyperlinkap1212")).setUrl(hyperlinkap1212);
        ((Hyperlink) this.getControl("defaultpreviewtipsdetail1")).setUrl(defaultLink);
        ((Hyperlink) this.getControl("hyperlinkap1")).setUrl(wpspLink);
        ((Hyperlink) this.getControl("hyperlinkap11")).setUrl(onlyLink);
        ((Hyperlink) this.getControl("hyperlinkap111")).setUrl(hyperlinkap111);
        // Migration runs before the default setters so that values copied from the older template
        // are already in place. The preview default is written only when that field is still
        // blank, and the edit default only when the edit mode is blank.
        if (ParamDealUtil.isMigrate(FORM_ID)) {
            //是否迁移历史数据
            this.migrateHistoricalData();
        }
        setDefaultPreviewTypeNewValue();
        setDefaultEditTypeValue();

    }

    /**
     * Fills defaultpreviewtypenew from ParamUtil when it is blank and then decides whether it can
     * be edited. When a value is already present, the method returns before touching the enable
     * state.
     */
    private void setDefaultPreviewTypeNewValue() {
        Object defaultPreviewTypeNew = getModel().getValue("defaultpreviewtypenew");
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(defaultPreviewTypeNew)) {
            return;
        }
        String defaultPreviewType = ParamUtil.getDefaultPreviewType();
        getModel().setValue("defaultpreviewtypenew", defaultPreviewType);

        // 控制是否控件可编辑
        boolean isV7NewAccount = InitailVersionServiceHelper.isInitailVersion(7);
        // The field stays editable unless isInitailVersion(7) is true and choosing is not allowed.
        // For example, with isInitailVersion(7) true and the custom parameter absent, the result
        // is false || false, so the field is locked.
        boolean isEnable = isAllowChoose() || !isV7NewAccount;
        getView().setEnable(isEnable, "defaultpreviewtypenew");
    }

    /**
     * Boolean.parseBoolean returns false for a missing value or any text other than "true" (in any
     * letter case). The choice is therefore allowed only when the parameter is explicitly true.
     */
    private boolean isAllowChoose() {
        Map<String, String> parameter = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
        return Boolean.parseBoolean(parameter.get("SVC_IS_ALLOWED_CHOOSE_DEFAULT_PREVIEW"));
    }

    /**
     * Unlike the preview setter, enablement and visibility are applied on every call. When
     * isInitailVersion(7) is true, the edit-mode field is locked, flexpanelap2 is hidden and
     * defaultwpstipsflex is shown; otherwise the reverse.
     */
    private void setDefaultEditTypeValue() {
        Object editType = getModel().getValue(FILE_EDIT_MODE);
        if (kd.bos.dataentity.utils.StringUtils.isBlank(editType)) {
            getModel().setValue(FILE_EDIT_MODE, ParamUtil.getDefaultEditType());
        }
        boolean isV7NewAccount = InitailVersionServiceHelper.isInitailVersion(7);
        getView().setEnable(!isV7NewAccount, FILE_EDIT_MODE);
        getView().setVisible(!isV7NewAccount, "flexpanelap2");
        getView().setVisible(isV7NewAccount, "defaultwpstipsflex");
    }

    /**
     * Maps the preview button group, and for group "2" also the parsing group, to the fields that
     * must be filled. Group "2" with a parsing value other than "1" or "2", group "0", and null
     * all return an empty map.
     */
    private Map<String, String> genPreviewCheckMap(String previewbuttongroup, String previewparsingbuttongroup) {
        Map<String, String> previewCheckMap = new HashMap<>();
        // Keys are labels, so two fields with the same label would collapse into one entry. The
        // labels within each branch here are distinct.
        if("2".equals(previewbuttongroup) && "1".equals(previewparsingbuttongroup)){
            previewCheckMap.put("APPID", WPS_APPID_PREVIEW);
            previewCheckMap.put("APPKEY", WPS_APP_SECRET_PREVIEW);
        } else if("2".equals(previewbuttongroup) && "2".equals(previewparsingbuttongroup)){
            previewCheckMap.put(ResManager.loadKDString("应用包名", "AttachmentAction_11", BOS_ATTACHMENT), APP_PACKAGE_PREVIEW);
            previewCheckMap.put(ResManager.loadKDString("应用密钥", "AttachmentAction_12", BOS_ATTACHMENT), APP_SECRET_PREVIEW);
            previewCheckMap.put(ResManager.loadKDString("文件服务器访问地址", "AttachmentAction_13", BOS_ATTACHMENT), WPS_FILE_SERVICE_ADDRESS_PREVIEW);
        } else if("3".equals(previewbuttongroup)){
            previewCheckMap.put(ResManager.loadKDString("服务访问地址", "AttachmentAction_17", BOS_ATTACHMENT), ONLY_OFFICE_SERVICE_ADDRESS_PREVIEW);
            previewCheckMap.put(ResManager.loadKDString("服务部署地址", "AttachmentAction_18", BOS_ATTACHMENT), ONLY_OFFICE_DEPLOY_ADDRESS);
        } else if("4".equals(previewbuttongroup)){
            previewCheckMap.put(ResManager.loadKDString("tomcat地址", "AttachmentAction_19", BOS_ATTACHMENT), TOMCAT_INTRANET_ADDRESS_PREVIEW);
        } else if ("1".equals(previewbuttongroup)){
            previewCheckMap.put(ResManager.loadKDString("应用ID", "AttachmentAction_20", BOS_ATTACHMENT), CLIENT_ID);
            previewCheckMap.put(ResManager.loadKDString("应用secret", "AttachmentAction_21", BOS_ATTACHMENT), CLIENT_SECRET);
            previewCheckMap.put(ResManager.loadKDString("tid", "AttachmentAction_22", BOS_ATTACHMENT), T_ID);
            previewCheckMap.put(ResManager.loadKDString("账号ID", "AttachmentAction_23", BOS_ATTACHMENT), U_ID);
            previewCheckMap.put(ResManager.loadKDString("tidsecret", "AttachmentAction_24", BOS_ATTACHMENT), T_ID_SECRET);
            previewCheckMap.put(ResManager.loadKDString("请求地址", "AttachmentAction_25", BOS_ATTACHMENT), URL);
        } else if("5".equals(previewbuttongroup)){
            previewCheckMap.put(ResManager.loadKDString("自定义预览文件类型（插件方案）", "AttachmentAction_26", BOS_ATTACHMENT), CUSTOM_PREVIEW_EXT);
        }
        return previewCheckMap;
    }

    /**
     * Same scheme as genPreviewCheckMap for the edit section. Only groups "2", "3" and "4" require
     * fields, so group "1" and any other value yield an empty map.
     */
    private Map<String, String> genEditCheckMap(String editbuttongroup, String editparsingbuttongroup) {
        Map<String, String> editCheckMap = new HashMap<>();
        if("2".equals(editbuttongroup) && "1".equals(editparsingbuttongroup)){
            editCheckMap.put("APPID", WPS_APPID_EDIT);
            editCheckMap.put("APPKEY", WPS_APPSECRET_EDIT);
        } else if("2".equals(editbuttongroup) && "2".equals(editparsingbuttongroup)){
            editCheckMap.put(ResManager.loadKDString("应用包名", "AttachmentAction_11", BOS_ATTACHMENT), APPPACKAGE_EDIT);
            editCheckMap.put(ResManager.loadKDString("应用密钥", "AttachmentAction_12", BOS_ATTACHMENT), APPSECRET_EDIT);
            editCheckMap.put(ResManager.loadKDString("文件服务器访问地址", "AttachmentAction_13", BOS_ATTACHMENT), WPSFILESERVICEADDRESS_EDIT);
        } else if("3".equals(editbuttongroup)){
            editCheckMap.put(ResManager.loadKDString("文件服务器访问地址", "AttachmentAction_13", BOS_ATTACHMENT), ONLYOFFICESERVICEADDRESS_EDIT);
        } else if("4".equals(editbuttongroup)){
            editCheckMap.put(ResManager.loadKDString("tomcat地址", "AttachmentAction_19", BOS_ATTACHMENT), TOMCAT_INTRANET_ADDRESS_EDIT);
        }
        return editCheckMap;
    }

    /**
     * Appends the prefix, then the items joined by the list separator with none after the last.
     * For example, [A, B, C] gives the prefix followed by A、B、C. An empty list leaves only the
     * prefix, which the callers avoid by checking emptiness first.
     */
    private void doAppend(String tipsPrefix, List<String> previewTipsList, StringBuffer mustInputTips){
        mustInputTips.append(tipsPrefix);
        for(int i=0;i<previewTipsList.size();i++){
            if(i==previewTipsList.size()-1){
                mustInputTips.append(previewTipsList.get(i));
                return;
            }
            mustInputTips.append(previewTipsList.get(i)).append("、");
        }
    }

    /**
     * Adds the label of each required field whose value is blank and returns true if any was
     * blank, otherwise the incoming flag. Labels follow HashMap iteration order, so the message
     * may list them in a different order from the one in which they were put.
     */
    private boolean genPreviewTipsList(List<String> previewTipsList, boolean isCancel, Map<String, String> previewCheckMap) {
        for (Map.Entry<String, String> checkEntrySet : previewCheckMap.entrySet()) {
            String noticeField = checkEntrySet.getKey();
            String propName = checkEntrySet.getValue();
            if (StringUtils.isBlank(String.valueOf(getView().getModel().getValue(propName)))){
                isCancel = Boolean.TRUE;
                previewTipsList.add(noticeField);
            }
        }
        return isCancel;
    }

    /**
     * Edit-section counterpart of genPreviewTipsList, with the same rules and the same ordering
     * caveat.
     */
    private boolean genEditTipsList(List<String> editTipsList, boolean isCancel, Map<String, String> editCheckMap) {
        for (Map.Entry<String, String> checkEntrySet : editCheckMap.entrySet()) {
            String noticeField = checkEntrySet.getKey();
            String propName = checkEntrySet.getValue();
            if (StringUtils.isBlank(String.valueOf(getView().getModel().getValue(propName)))){
                isCancel = true;
                editTipsList.add(noticeField);
            }
        }
        return isCancel;
    }

    /**
     * 迁移历史数据
     */
    private void migrateHistoricalData() {
        // 加载历史配置数据
        Map<String, Object> publicParameterConfig =
            ServiceSvcFactory.getService(IParameterReaderService.class).loadPublicParameterFromCache("bos_publicparametertpl");
        // Missing keys become empty strings, and each migrate step treats an empty string as
        // nothing to migrate.
        String previewConfig = Objects.toString(publicParameterConfig.get(PREVIEW_CONFIG), "");
        // Preview data is migrated before edit data because migrateEditData reads the preview
        // button group that migratePreviewData has just set.
        String fileEditMode = Objects.toString(publicParameterConfig.get(FILE_EDIT_MODE), "");
        //迁移预览配置内容
        this.migratePreviewData(previewConfig);
        //迁移编辑配置内容
        this.migrateEditData(fileEditMode);

    }

    /**
     * 迁移编辑配置内容
     */
    private void migrateEditData(String fileEditMode) {
        // A blank edit mode leaves the edit button group and the edit mode untouched.
        if (StringUtils.isBlank(fileEditMode)) {
            return;
        }
        // The edit group starts at "1" and switches to group "2" with parsing option "1" only when
        // the preview group is "2".
        getModel().setValue(EDIT_BUTTONGROUP, "1");
        getModel().setValue(FILE_EDIT_MODE, fileEditMode);
        //初始编辑按钮分组跟随预览按钮分组
        if ("2".equals(getView().getModel().getValue(PREVIEW_BUTTONGROUP))){//限制联动
            getModel().setValue(EDIT_BUTTONGROUP, "2");
            getModel().setValue(EDIT_PARSING_BUTTONGROUP, "1");
        }
    }

    /**
     * 迁移预览配置内容
     */
    private void migratePreviewData(String previewConfig) {
        // A blank stored configuration leaves every preview field as it is.
        if (StringUtils.isBlank(previewConfig)) {
            return;
        }
        // The stored preview configuration is a JSON object with dotted key names, and the lines
        // below copy those keys one by one into form fields.
        Map<String, String> previewConfigMap = (Map<String, String>) SerializationUtils.fromJsonString(previewConfig, Map.class);
        String previewtype = String.valueOf(previewConfigMap.get(PREVIEWTYPE));
        getModel().setValue(PREVIEW_BUTTONGROUP, previewtype);
        // Preview type "1" together with a set attachmentServer.previewImpl.className system
        // property is treated as custom preview. That moves the preview group to "5" and the edit
        // group to "1".
        if("1".equals(previewtype)&&StringUtils.isNotBlank(System.getProperty("attachmentServer.previewImpl.className"))){//自定义预览的旧配置
            getModel().setValue(PREVIEW_BUTTONGROUP, "5");
            getModel().setValue(EDIT_BUTTONGROUP, "1");
        }
        // A key absent from the stored map sets the matching form field to null.
        getModel().setValue(WPS_APPID_PREVIEW, previewConfigMap.get("wps.appid"));
        getModel().setValue(WPS_APP_SECRET_PREVIEW, previewConfigMap.get("wps.appsecret"));
        // PREVIEW_STYLE first takes wps.previewstyle, or "0" when that key is absent.
        getModel().setValue(PREVIEW_STYLE, previewConfigMap.get("wps.previewstyle")!=null?previewConfigMap.get("wps.previewstyle"):"0");
        // 云空间预览
        getModel().setValue(CLIENT_ID, previewConfigMap.get("yunHome.apiGateway.clientId"));
        getModel().setValue(CLIENT_SECRET, previewConfigMap.get("yunHome.apiGateway.clientSecret"));
        getModel().setValue(T_ID, previewConfigMap.get("yunHome.apiGateway.tid"));
        getModel().setValue(U_ID, previewConfigMap.get("yunHome.apiGateway.uid"));
        getModel().setValue(T_ID_SECRET, previewConfigMap.get("yunHome.apiGateway.tidSecret"));
        getModel().setValue(URL, previewConfigMap.get("yunHome.serverUrl"));
        // PREVIEW_STYLE is then overwritten by yunHome.apiGateway.yzjPreviewStyle when present and
        // otherwise keeps its value. With the first key absent and "1" in the second, the result
        // is "1"; with both absent, it is "0".
        getModel().setValue(PREVIEW_STYLE, previewConfigMap.get("yunHome.apiGateway.yzjPreviewStyle")!=null?previewConfigMap.get("yunHome.apiGateway.yzjPreviewStyle"):getModel().getValue(PREVIEW_STYLE));
        // 自定义预览
        getModel().setValue(CUSTOM_PREVIEW_EXT, previewConfigMap.get("yunHome.customPreviewExt"));
    }

    /**
     * Copies a value between preview and edit twins in both directions, so both sections show the
     * same credentials, addresses, domains and keys. Keys without a case, including the four
     * callback-parameter fields, are not copied.
     */
    private void carryConfigData(String changeKey,String newValue){
        switch ( changeKey ) {
            // 预览点击参数
            case WPS_APPID_PREVIEW:
                // 应用ID
                this.getView().getModel().setValue(WPS_APPID_EDIT,newValue);
                break;
            case WPS_APP_SECRET_PREVIEW:
                // 应用secret
                this.getView().getModel().setValue(WPS_APPSECRET_EDIT,newValue);
                break;
            case APP_PACKAGE_PREVIEW:
                // 应用包名
                this.getView().getModel().setValue(APPPACKAGE_EDIT,newValue);
                break;
            case APP_SECRET_PREVIEW:
                // 应用密钥
                this.getView().getModel().setValue(APPSECRET_EDIT,newValue);
                break;
            case WPS_FILE_SERVICE_ADDRESS_PREVIEW:
                // 文件服务访问地址
                this.getView().getModel().setValue(WPSFILESERVICEADDRESS_EDIT,newValue);
                break;
            case ONLY_OFFICE_SERVICE_ADDRESS_PREVIEW:
                // onlyoffice服务器访问地址
                this.getView().getModel().setValue(ONLYOFFICESERVICEADDRESS_EDIT,newValue);
                break;
            case WPS_APPID_EDIT:
                // 编辑点击时
                this.getView().getModel().setValue(WPS_APPID_PREVIEW,newValue);
                break;
            case WPS_APPSECRET_EDIT:
                // 应用secret
                this.getView().getModel().setValue(WPS_APP_SECRET_PREVIEW,newValue);
                break;
            case APPPACKAGE_EDIT:
                // 应用包名
                this.getView().getModel().setValue(APP_PACKAGE_PREVIEW,newValue);
                break;
            case APPSECRET_EDIT:
                // 应用密钥
                this.getView().getModel().setValue(APP_SECRET_PREVIEW,newValue);
                break;
            case WPSFILESERVICEADDRESS_EDIT:
                // 文件服务访问地址
                this.getView().getModel().setValue(WPS_FILE_SERVICE_ADDRESS_PREVIEW,newValue);
                break;
            case ONLYOFFICESERVICEADDRESS_EDIT:
                // onlyoffice服务器访问地址
                this.getView().getModel().setValue(ONLY_OFFICE_SERVICE_ADDRESS_PREVIEW,newValue);
                break;
            case ONLY_OFFICE_DEPLOY_ADDRESS:
                this.getView().getModel().setValue(ONLY_OFFICE_DEPLOY_ADDRESS_EDIT, newValue);
                break;
            case ONLY_OFFICE_DEPLOY_ADDRESS_EDIT:
                this.getView().getModel().setValue(ONLY_OFFICE_DEPLOY_ADDRESS, newValue);
                break;
            case WPS_V3_DEPLOY_ADDRESS:
                this.getView().getModel().setValue(WPS_V3_DEPLOY_ADDRESS_EDIT, newValue);
                break;
            case WPS_V3_DEPLOY_ADDRESS_EDIT:
                this.getView().getModel().setValue(WPS_V3_DEPLOY_ADDRESS, newValue);
                break;
            case WPS_PUB_DOMAIN_PREVIEW:
                this.getView().getModel().setValue(WPS_PUB_DOMAIN_EDIT, newValue);
                break;
            case WPS_PUB_DOMAIN_EDIT:
                this.getView().getModel().setValue(WPS_PUB_DOMAIN_PREVIEW, newValue);
                break;
            case WPS_PRI_DOMAIN_PREVIEW:
                this.getView().getModel().setValue(WPS_PRI_DOMAIN_EDIT, newValue);
                break;
            case WPS_PRI_DOMAIN_EDIT:
                this.getView().getModel().setValue(WPS_PRI_DOMAIN_PREVIEW, newValue);
                break;
            case ONLYOFFICE_DOMAIN_PREVIEW:
                this.getView().getModel().setValue(ONLYOFFICE_DOMAIN_EDIT, newValue);
                break;
            case ONLYOFFICE_DOMAIN_EDIT:
                this.getView().getModel().setValue(ONLYOFFICE_DOMAIN_PREVIEW, newValue);
                break;
            case WPS_PRI_REPLACE_PREVIEW:
                this.getView().getModel().setValue(WPS_PRI_REPLACE_EDIT, newValue);
                break;
            case WPS_PRI_REPLACE_EDIT:
                this.getView().getModel().setValue(WPS_PRI_REPLACE_PREVIEW, newValue);
                break;
            case ONLYOFFICE_JWT_KEY_PREVIEW:
                this.getView().getModel().setValue(ONLYOFFICE_JWT_KEY_EDIT, newValue);
                break;
            case ONLYOFFICE_JWT_KEY_EDIT:
                this.getView().getModel().setValue(ONLYOFFICE_JWT_KEY_PREVIEW, newValue);
                break;
            default:
                break;
        }
    }

    /**
     * Reacts only to changes of the preview button group. Groups "0", "1" and "5" select edit
     * group "1"; "2", "3" and "4" select the edit group with the same number; any other value
     * leaves it alone.
     */
    private void belongToPreview(String changeKey, String newValue) {
        if(PREVIEW_BUTTONGROUP.equalsIgnoreCase(changeKey)){
            String button = newValue;
            switch (button){
                case "0":
                    getModel().setValue(EDIT_BUTTONGROUP, "1");
                    break;
                case "2":
                    getModel().setValue(EDIT_BUTTONGROUP, "2");
                    break;
                case "3":
                    getModel().setValue(EDIT_BUTTONGROUP, "3");
                    break;
                case "4":
                    getModel().setValue(EDIT_BUTTONGROUP, "4");
                    break;
                case "1":
                    getModel().setValue(EDIT_BUTTONGROUP, "1");
                    break;
                case "5":
                    getModel().setValue(EDIT_BUTTONGROUP, "1");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs for every change, before the cache check in propertyChanged, so these rules apply even
     * when a configuration already exists. Only a value that parses as true acts, so unchecking an
     * option changes nothing.
     */
    private void belongToUseSimultaneously(String changeKey,String newValue){
        boolean newValueBoolean = Boolean.parseBoolean(newValue);
        // 假如选择使用编辑的是用wps，那么默认解析也是用wps
        if(EDITFILEBYOPENPLATFROM.equalsIgnoreCase(changeKey)
                && newValueBoolean){
            getModel().setValue(EDIT_BUTTONGROUP, "2");
            getModel().setValue(EDIT_PARSING_BUTTONGROUP, "1");
        }
        // 假如选择使用编辑的是用金蝶云文档，那么默认解析用wps云文档服务器参数
        if(EDITFILEBYDOCUMENTCENTER.equalsIgnoreCase(changeKey)
                && newValueBoolean){
            getModel().setValue(EDIT_BUTTONGROUP, "2");
            getModel().setValue(EDIT_PARSING_BUTTONGROUP, "2");
        }
        // 假如选择使用编辑的是用onlyoffice，那么默认解析也用onlyoffice
        if(EDITFILEBYONLYOFFICE.equalsIgnoreCase(changeKey)
                && newValueBoolean){
            // Only the edit group is set here, and the parsing group keeps its current value.
            getModel().setValue(EDIT_BUTTONGROUP, "3");
        }

    }

    /**
     * Accepts a blank value. Otherwise, every non-empty segment separated by & must split on =
     * into exactly two parts: "a=1&b=2" and "a=1&&b=2" pass, while "a=1&b", "a=" and "a=b=c" fail.
     */
    private boolean checkAppendParam(String param) {
        if (StringUtils.isBlank(param)) {
            return true;
        }
        String[] paramArray = param.split("&");
        // A value made only of & characters splits to an empty array, because String.split drops
        // trailing empty strings, and is rejected here.
        if (paramArray.length < 1) {
            return false;
        }
        for (String oneParam : paramArray) {
            // Empty segments produced by doubled or leading separators are skipped instead of
            // rejected.
            if(!StringUtils.isEmpty(oneParam)){
                String [] oneParamSplit = oneParam.split("=");
                if (oneParamSplit.length != 2) {
                    return false;
                }
            }

        }
        return true;
    }
}
