/*
 * Decides from custom system parameters whether downloads or exports on a form must be encrypted,
 * and builds the modal show parameter for the password dialog. A parameter value can be "true" for
 * every form or a comma-separated list of form identifiers.
 */
package kd.bos.form.attachment.util;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.CustomParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 附件管理工具：下载、导出文件是否强制加密，以及打开设置文件密码的对话框。
 */
public class AttachmentManageUtil {

    /**
     * 设置文件密码的对话框
     */
    private static final String ENCRYPT_FORM_ID = "bos_encryptfile";

    /**
     * 自定义参数：强制加密下载（true 为全部表单，或逗号分隔的表单标识）
     */
    private static final String DOWNLOAD_ENCRYPT = "ATTACHMENT_DOWNLOAD_ENCRYPT";

    /**
     * 自定义参数：强制加密导出（true 为全部表单，或逗号分隔的表单标识）
     */
    private static final String EXPORT_ENCRYPT = "ATTACHMENT_EXPORT_ENCRYPT";

    private AttachmentManageUtil() {
    }

    /**
     * 当前页面的下载（导出）是否须加密
     *
     * @param view     当前页面
     * @param isExport 导出为 true，下载为 false
     * @return 自定义参数为 true，或其所列表单含当前页面的实体时为 true
     */
    public static boolean needEncrypt(IFormView view, boolean isExport) {
        Map<String, String> customParams = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
        // The export key or the download key is chosen by isExport. An absent map or an absent key
        // counts as blank and gives false.
        String value = customParams == null ? null : customParams.get(isExport ? EXPORT_ENCRYPT : DOWNLOAD_ENCRYPT);
        if (StringUtils.isBlank(value)) {
            return false;
        }
        value = value.trim();
        // "true" in any case applies to every form, even when view is null.
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        // With a list value but no view there is no entity to match, so the result is false.
        if ("false".equalsIgnoreCase(value) || view == null) {
            return false;
        }
        String entityId = view.getEntityId();
        // Entries are trimmed and compared ignoring case: with "bd_a, PUR_order", entity
        // "pur_order" matches. A blank entity id matches nothing.
        for (String formId : value.split(",")) {
            if (StringUtils.isNotBlank(entityId) && entityId.equalsIgnoreCase(formId.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 设置文件密码对话框的打开参数
     *
     * @param encryptType 0 附件下载，1 导出，2 批量下载，3 全部下载
     * @return 打开参数（模态）
     */
    public static FormShowParameter getFormParameterForEncrypt(String encryptType) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(ENCRYPT_FORM_ID);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The encryptType value is passed through unchecked as the custom parameter "encryptType"
        // for the dialog to read.
        showParameter.setCustomParam("encryptType", encryptType);
        return showParameter;
    }
}
