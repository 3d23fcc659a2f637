/*
 * On creating a new bos_filesecurityparam record, copies eight file-security settings from system
 * properties into the form's fields, but only when ParamDealUtil.isMigrate approves. genMcParamMap
 * collects the values keyed by property name, and doMigrateMcData maps each key to a form field,
 * so the key strings in both methods must match.
 */
package kd.bos.form.plugin.param;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.param.util.ParamDealUtil;
import kd.bos.session.SystemPropertyUtils;

/**
 * 转储mc的安全参数相关信息，实现前台显示 安全参数页面 上存所有跟安全有关的mc参数 该原有mc参数默认值当前仍保留，当做最终兜底默认值
 *
 */
public class ShowSecurityParamPlugin extends AbstractFormPlugin {

    /**
     * Passed to ParamDealUtil.isMigrate to decide whether migration runs for this form.
     */
    public static final String FORM_ID = "bos_filesecurityparam";

    @Override
    public void afterCreateNewData(EventObject e) {
        if (ParamDealUtil.isMigrate(FORM_ID)) {
            migrateMcData();
        }
    }

    /**
     * 将mc的现有数据转储到此单据
     */
    private void migrateMcData() {
        HashMap<String, Object> mcParamMap = genMcParamMap();
        doMigrateMcData(mcParamMap);
    }

    private void doMigrateMcData(HashMap<String, Object> mcParamMap) {

        // Values from System.getProperty arrive as strings or null, while those read through
        // SystemPropertyUtils are Booleans, so the field types must accept these forms.
        getModel().setValue("attpreviewable", mcParamMap.get("fileserver.attachment.preview")); // 附件是否可预览
        getModel().setValue("attpermission", mcParamMap.get("check.file.permission"));// 是否校验附件权限
        getModel().setValue("attpermissionimpldetail", mcParamMap.get("file.permission.ext.impl.classname"));// 扩展接口实现类
        getModel().setValue("downloadimpldetail", mcParamMap.get("file.action.ext.impl.classname"));// 附件下载限制扩展接口实现类
        getModel().setValue("excelsecurity", mcParamMap.get("check.file.security")); // 是否校验Excel安全
        getModel().setValue("pdfsecurity", mcParamMap.get("check.file.pdf"));// 是否校验pdf安全
        getModel().setValue("compresssecurity", mcParamMap.get("check.file.zip")); // 是否校验zip安全
        getModel().setValue("exportpermission", mcParamMap.get("check.export.permission"));// 导出权限控制

    }

    private HashMap<String, Object> genMcParamMap() {
        // Five entries come from JVM system properties. The three security switches for Excel, PDF
        // and zip are read per tenant from the current request context. Unset class-name
        // properties are stored as null.
        HashMap<String, Object> mcParamMap = new HashMap<>();
        // 标准开关 系统属性 fileserver.attachment.preview，默认为FALSE
        mcParamMap.put("fileserver.attachment.preview",
                System.getProperty("fileserver.attachment.preview", "false"));

        // 标准开关 系统属性 check.file.permission，默认为TRUE
        mcParamMap.put("check.file.permission", System.getProperty("check.file.permission", "true"));

        // 标准开关 file.permission.ext.impl.classname，未配置时为null
        mcParamMap.put("file.permission.ext.impl.classname",
                System.getProperty("file.permission.ext.impl.classname"));

        // 扩展接口实现类. 未配置时为null.
        mcParamMap.put("file.action.ext.impl.classname", System.getProperty("file.action.ext.impl.classname"));

        // 标准开关 check.file.security，默认为FALSE
        mcParamMap.put("check.file.security", SystemPropertyUtils.getBoolean(RequestContext.get().getTenantId(),
                "check.file.security", Boolean.FALSE));

        // 标准开关 check.file.pdf，默认为FALSE
        mcParamMap.put("check.file.pdf",
                SystemPropertyUtils.getBoolean(
                        RequestContext.get().getTenantId(), "check.file.pdf", Boolean.FALSE));

        // 标准开关 check.file.zip，默认为TRUE
        mcParamMap.put("check.file.zip",
                SystemPropertyUtils.getBoolean(
                        RequestContext.get().getTenantId(), "check.file.zip", Boolean.TRUE));

        // 标准开关 check.export.permission，默认为FALSE
        mcParamMap.put("check.export.permission", System.getProperty("check.export.permission", "false"));

        // Always holds the same eight keys, though some values may be null.
        return mcParamMap;
    }

}
