/*
 * Links each checkbox keyed "check" + name to the input field with that name. Ticking shows the
 * input. Unticking hides it and resets it to 0 or "". Before binding, inputs whose value is 0 or
 * blank are hidden and their checkboxes unticked. propertyChanged also puts back default values
 * when maxuploadsize, maxdownloadsize, uploadlimit, the edit mode or the preview display is set to
 * 0 or blank. The checkbox and input key lists must stay aligned by that prefix.
 */
package kd.bos.form.plugin.param;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.param.util.ParamDealUtil;

/**
 * 这个插件的作用是处理checkbox的状态变化事件，使得checkbox和同名的输入框联系起来，达成关联关系
 *
 */
public class CheckBoxStatusChangePlugin extends AbstractFormPlugin {
    /**
     * Each checkbox key must be "check" followed by an input key, since the input key is derived
     * by stripping that prefix.
     */
    private static final String CHECKBOX_FORBIDFILETYPE = "checkforbidfiletype";
    private static final String CHECKBOX_DOWNLOADLIMIT = "checkdownloadlimit";
    private static final String CHECKBOX_MAXUPLOADIMAGESIZE = "checkmaxuploadimagesize";
    private static final String CHECKBOX_COMPRESSPICSIZE = "checkcompresspicsize";
    private static final String CHECKBOX_EDIT_MODE = "checkfile_edit_mode";
    private static final String CHECKBOX_PREVIEWCONFIG_SHOWINFO = "checkpreviewconfig_show";
    private static final String CHECKBOX_SPESYMBOL = "checkspesymbol";
    private static final String CHECKBOX_MANAGERSERVICE = "checkmanagerservice";

    private static final String MAXUPLOADSIZE = "maxuploadsize";
    private static final String FORBIDFILETYPE = "forbidfiletype";
    private static final String UPLOADLIMIT = "uploadlimit";
    private static final String DOWNLOADLIMIT = "downloadlimit";
    private static final String MAXDOWNLOADSIZE = "maxdownloadsize";
    private static final String MAXUPLOADIMAGESIZE = "maxuploadimagesize";
    private static final String COMPRESSPICSIZE = "compresspicsize";
    private static final String EDIT_MODE = "file_edit_mode";
    private static final String PREVIEWCONFIG_SHOWINFO = "previewconfig_show";
    private static final String SPESYMBOL = "spesymbol";
    private static final String MANAGERSERVICE = "managerservice";
    private static final String PREVIEWCONFIG = "previewconfig";
    private static final String PREVIEWTYPE = "previewtype";
    private static final String UPLOADLIMITCONTENT = "uploadlimitcontent";
    /**
     * Fallback maxuploadsize when the file service reports zero or less.
     */
    private static final long DEFAULT_SIZE = 50L;

    // checkbox参数集合
    private static final List<String> checkBoxShowParam = Arrays.asList(CHECKBOX_FORBIDFILETYPE, CHECKBOX_DOWNLOADLIMIT,
            CHECKBOX_MAXUPLOADIMAGESIZE, CHECKBOX_COMPRESSPICSIZE, CHECKBOX_EDIT_MODE, CHECKBOX_PREVIEWCONFIG_SHOWINFO,
            CHECKBOX_SPESYMBOL, CHECKBOX_MANAGERSERVICE);
    // 输入框key集合
    private static final List<String> textInputBox = Arrays.asList(FORBIDFILETYPE, DOWNLOADLIMIT, MAXUPLOADIMAGESIZE,
            COMPRESSPICSIZE, EDIT_MODE, PREVIEWCONFIG_SHOWINFO, SPESYMBOL, MANAGERSERVICE);

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Any listed checkbox change shows or hides its input; the default-restoring checks below
        // still run.
        if (checkBoxShowParam.contains(fieldName)) {
            hideOrDisplayTextInput(changeSet, fieldName);
        }
        // When maxuploadsize is set to 0 it is replaced at once, so the field never stays at zero.
        if (MAXUPLOADSIZE.equals(fieldName)) {
            // 针对初始化单据内容，为空的情况，获得上传附件大小的默认值
            if ("0".equals(getModel().getValue(MAXUPLOADSIZE).toString())) {
                // 如果配置的值小于等于0， 或者没有配置的时候，设置为默认值50M
                long kb = FileServiceFactory.getAttachmentFileService().maxUploadSize();
                long mb;
                if (kb <= 0) {
                    mb = DEFAULT_SIZE;
                } else {
                    // For example, a service value of 104857600 gives 100.
                    mb = kb / 1048576L;
                }
                // Stored as a long here, unlike the int cast used by the attachment plugin.
                getModel().setValue(MAXUPLOADSIZE, mb);
            }
        }
        // 下载最大附件大小为0时，设置为默认值
        else if (MAXDOWNLOADSIZE.equals(fieldName) && getModel().getProperty(MAXDOWNLOADSIZE) instanceof IntegerProp && "0".equals(getModel().getValue(MAXDOWNLOADSIZE).toString())){
            // Only applies when the property is an IntegerProp; the zero is replaced with that
            // property's own default.
            getModel().setValue(MAXDOWNLOADSIZE, ((IntegerProp)getModel().getProperty(MAXDOWNLOADSIZE)).getDefValue());
        }
        // 上传频率限制采用默认值
        else if (UPLOADLIMIT.equals(fieldName) && StringUtils.isBlank(getModel().getValue(UPLOADLIMIT))) {

            // 将默认配置值设置到限制频率显示框
            Map<String, String> config = ParamDealUtil.getDefaultUploadLimit();
            // Blanking the display restores the ParamDealUtil default: its JSON goes into the
            // content field and its summary into the display, in that order.
            getModel().setValue(UPLOADLIMITCONTENT, SerializationUtils.toJsonString(config));
            String configTipsUpload = ParamDealUtil.formatConfigTips(config);
            getModel().setValue(UPLOADLIMIT, configTipsUpload);

        }
        // 文件编辑模式采用 默认值
        else if (EDIT_MODE.equals(fieldName) && getModel().getProperty(EDIT_MODE) instanceof ComboProp && StringUtils.isBlank(getModel().getValue(EDIT_MODE))) {
            // A blank edit mode is reset to the combo property's default, only when the property
            // is a ComboProp.
            getModel().setValue(EDIT_MODE, ((ComboProp)getModel().getProperty(EDIT_MODE)).getDefValue());

        }
        // 预览设置采用默认值
        else if (PREVIEWCONFIG_SHOWINFO.equals(fieldName) && StringUtils.isBlank(getModel().getValue(PREVIEWCONFIG_SHOWINFO))) {
            // The default preview setting is the single pair previewtype = "0". It is stored in
            // previewconfig and pushed to the related fields through ParamDealUtil.
            Map<String, String> defaultConfig = new HashMap();
            defaultConfig.put(PREVIEWTYPE, "0");
            String defaultConfigStr = SerializationUtils.toJsonString(defaultConfig);
            getModel().setValue(PREVIEWCONFIG, defaultConfigStr);
            ParamDealUtil.setValue4PreviewConfig(getModel(), defaultConfigStr);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        Object previewConfig = getModel().getValue(PREVIEWCONFIG);

        // An Integer 0 and a blank value are handled alike: the matching "check" checkbox is
        // unticked and the input is hidden.
        for (String textInput : textInputBox) {
            Object value = getModel().getValue(textInput);
            // 数值为0或内容为空时，取消勾选并隐藏对应输入框
            if (value instanceof Integer && 0 == Integer.parseInt(value.toString())) {
                getModel().setValue("check" + textInput, false);
                getView().setVisible(false, textInput);
            } else if (StringUtils.isBlank(value)) {
                getModel().setValue("check" + textInput, false);
                getView().setVisible(false, textInput);
            }

            // The saved preview configuration is applied only when it mentions previewtype, and
            // only once, on the loop's preview display entry.
            if (PREVIEWCONFIG_SHOWINFO.equals(textInput) && StringUtils.isNotBlank(previewConfig)
                    && previewConfig.toString().contains(PREVIEWTYPE)) {
                ParamDealUtil.setValue4PreviewConfig(getModel(), getModel().getValue(PREVIEWCONFIG));
            }

        }
        super.beforeBindData(e);
    }

    /**
     * @param changeSet
     * @param checkKey:checkbox的信息
     */
    private void hideOrDisplayTextInput(ChangeData[] changeSet, String checkKey) {
        // Acts only on a Boolean new value in the first change entry; anything else leaves
        // visibility alone.
        if (null != changeSet && null != changeSet[0] && null != changeSet[0].getNewValue() && changeSet[0].getNewValue() instanceof Boolean) {
            // For example, checkdownloadlimit becomes downloadlimit.
            String inputKey = checkKey.replaceFirst("check", "");
            getView().setVisible((Boolean) changeSet[0].getNewValue(), inputKey);
            // 取消勾选后，清除对应的输入框的内容
            if (!((Boolean) changeSet[0].getNewValue())) {
                // The reset value follows the current value's type: Integer fields get 0,
                // everything else gets "".
                if (getModel().getValue(inputKey) instanceof Integer) {
                    getModel().setValue(inputKey, 0);
                } else {
                    getModel().setValue(inputKey, "");
                }
            }
        }
    }

}
