/*
 * Helpers for the attachment global-parameter form. They turn a stored preview setting into a
 * localized label on the data model, and build a localized upload-rate summary from a limit map.
 * They also supply default upload limits and check the system-parameter tables for stored data.
 * getDefaultUploadLimit and formatConfigTips use the same four limit keys, so the defaults can be
 * passed straight into the formatter. All members are static and share only the field-name
 * constants.
 */
package kd.bos.form.plugin.param.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;

/**
 * @description 附件全局参数表单业务类
 */
public class ParamDealUtil {

    /**
     * Model field that receives the localized preview-mode label.
     */
    private static final String FIELD_PREVIEWCONFIG_SHOWINFO = "previewconfig_show";

    /**
     * Resource project passed to every ResManager.loadKDString call in this class.
     */
    private static final String BOS_ATTACHMENT = "bos-attachment";

    private static final String FIELD_SECONDLIMIT = "secondlimit";

    private static final String FIELD_MINUTELIMIT = "minutelimit";

    private static final String FIELD_HOURLIMIT = "hourlimit";

    private static final String FIELD_DAYLIMIT = "daylimit";

    /**
     * Default daily upload count, kept as a string because the limit map holds strings.
     */
    private static final String DEFAULT_UPLOAD_TIMES = "150000";

    // 全局参数表单设置弱类型参数-》设置预览配置信息
    public static void setValue4PreviewConfig(IDataModel dataModel, Object data) {
        Map<String, String> map;
        // A JSON string is parsed directly; any other object is serialized to JSON and parsed
        // back, so beans and maps both end up as a string map.
        if (data instanceof String) {
            map = SerializationUtils.fromJsonString(data.toString(), Map.class);
        } else {
            map = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(data), Map.class);
        }
        // Codes "0" to "3" select a localized label; any other code leaves the field unchanged.
        switch (map.get("previewtype")) {
            // 展示：四种预览模式
            case "0":
                dataModel.setValue(FIELD_PREVIEWCONFIG_SHOWINFO, ResManager.loadKDString("默认方式", "AttachPreviewType_0", BOS_ATTACHMENT));
                break;
            case "1":
                dataModel.setValue(FIELD_PREVIEWCONFIG_SHOWINFO, ResManager.loadKDString("云之家预览方式", "AttachPreviewType_1", BOS_ATTACHMENT));
                break;
            case "2":
                dataModel.setValue(FIELD_PREVIEWCONFIG_SHOWINFO, ResManager.loadKDString("WPS在线预览", "AttachPreviewType_2", BOS_ATTACHMENT));
                break;
            case "3":
                dataModel.setValue(FIELD_PREVIEWCONFIG_SHOWINFO, ResManager.loadKDString("onlyoffice在线预览", "AttachPreviewType_3", BOS_ATTACHMENT));
                break;
            default:
        }
    }

    /**
     * Limits are written in second, minute, hour, day order, each only when non-blank and above
     * zero, and each entry ends with a full-width comma, e.g. "10次/秒，500次/天，" before trimming.
     */
    public static String formatConfigTips(Map<String, String> configContentMap) {
        StringBuilder configTips = new StringBuilder();
        String secondlimit = configContentMap.get(FIELD_SECONDLIMIT);
        String minutelimit = configContentMap.get(FIELD_MINUTELIMIT);
        String hourlimit = configContentMap.get(FIELD_HOURLIMIT);
        String daylimit = configContentMap.get(FIELD_DAYLIMIT);
        if (StringUtils.isNotBlank(secondlimit + minutelimit + hourlimit + daylimit)) {
            // Long.parseLong throws NumberFormatException on non-numeric text.
            if (StringUtils.isNotBlank(secondlimit) && Long.parseLong(secondlimit) > 0) {
                configTips.append(String.format(ResManager.loadKDString("%1$s次/秒%2$s", "AttachUploadLimitPlugin_1", BOS_ATTACHMENT), secondlimit, "，"));
            }
            if (StringUtils.isNotBlank(minutelimit) && Long.parseLong(minutelimit) > 0) {
                configTips.append(String.format(ResManager.loadKDString("%1$s次/分钟%2$s", "AttachUploadLimitPlugin_2", BOS_ATTACHMENT), minutelimit, "，"));
            }
            if (StringUtils.isNotBlank(hourlimit) && Long.parseLong(hourlimit) > 0) {
                configTips.append(String.format(ResManager.loadKDString("%1$s次/小时%2$s", "AttachUploadLimitPlugin_3", BOS_ATTACHMENT), hourlimit, "，"));
            }
            if (StringUtils.isNotBlank(daylimit) && Long.parseLong(daylimit) > 0) {
                configTips.append(String.format(ResManager.loadKDString("%1$s次/天%2$s", "AttachUploadLimitPlugin_4", BOS_ATTACHMENT), daylimit, "，"));
            }
            // Removes the trailing comma of the last entry, so "150000次/天，" becomes "150000次/天";
            // an empty builder gives an empty string.
            if (0 != configTips.length()) {
                configTips.deleteCharAt(configTips.length() - 1);
            }
        }
        return configTips.toString();
    }

    /**
     * Only the daily limit has a value; the other three are empty strings, which formatConfigTips
     * skips, so these defaults format to "150000次/天".
     */
    public static Map<String, String> getDefaultUploadLimit() {
        Map<String, String> config = new HashMap<>();
        config.put(FIELD_SECONDLIMIT, "");
        config.put(FIELD_MINUTELIMIT, "");
        config.put(FIELD_HOURLIMIT, "");
        config.put(FIELD_DAYLIMIT, DEFAULT_UPLOAD_TIMES);
        return config;
    }

    /**
     * 判断是否进行过迁移，如果未执行过则返回为true
     * 参数移到t_bas_sysparameter中是否有值
     */
    public static boolean isMigrate(String formId) {
        // Joins the parameter console to its stored data by parameter id, filtered by form id.
        String sql = "SELECT dataTable.fdata FROM t_bas_sysparaconsole consoleTable INNER JOIN  t_bas_sysparameter dataTable\n" +
                "ON consoleTable.fid = dataTable.fparamid where consoleTable.fformid=?";
        String paramConfigData = DB.query(DBRoute.base, sql, new Object[]{formId}, rs -> {
            String result = null;
            // With several matching rows the last row's fdata is kept; with none the result stays
            // null.
            while (rs.next()) {
                result = rs.getString("fdata");
            }
            return result;
        });
        // Null or blank data means nothing has been stored yet, giving true; any non-blank data
        // gives false.
        if (StringUtils.isBlank(paramConfigData)) {
            return true;
        }
        return false;
    }


}
