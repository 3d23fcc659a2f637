/*
 * Reads the parameters saved by the file server configuration page through the parameter reader
 * service cache. It turns them into preview and edit type codes and into key maps for each
 * external service. getPreviewType and getEditType map the button group values to codes, falling
 * back to field default values from entity metadata when a sub-setting was never saved.
 * getReplaceAddress builds on those type codes to choose which replacement-domain key to read.
 * getString turns a missing configuration or key into a trimmed empty string, and addresses pass
 * through trimEndSlash, so callers can append paths directly.
 */
package kd.bos.form.attachment.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;

/**
 * 文件服务器配置参数读取：预览、编辑方式及各在线预览/编辑服务（WPS、OnlyOffice、永中、YZJ、自定义）的参数。
 * <p>
 * 参数由文件服务器配置页（bos_fileserverconfig）保存，键即页面字段：
 * 预览方式 previewbuttongroup（0 缺省，1 YZJ，2 WPS，3 OnlyOffice，4 永中，5 自定义）及其 WPS 解析方式
 * previewparsingbuttongroup（1 开放平台，2 私有化部署），缺省预览下的细分 defaultpreviewtypenew（1 为 KKFileView）；
 * 编辑方式 editbuttongroup（1 缺省，2 WPS，3 OnlyOffice，4 永中）及 editparsingbuttongroup，缺省编辑时的编辑方式 file_edit_mode。
 * 预览与编辑各有一套同名字段，预览字段带后缀“1”或无后缀，编辑字段带后缀“2”或“1”。
 * </p>
 * 得出的预览（编辑）类型：0 缺省，01 KKFileView，1 YZJ，21 WPS 开放平台，22 WPS 私有化，3 OnlyOffice，4 永中，5 自定义。
 */
public class ParamUtil {

    private static final Log log = LogFactory.getLog(ParamUtil.class);

    /**
     * 文件服务器配置页
     */
    private static final String FILE_SERVER_CONFIG = "bos_fileserverconfig";

    /**
     * Keys of the button groups and sub-settings on the configuration page; they are read from the
     * saved parameter map under these names.
     */
    private static final String PREVIEW_BUTTONGROUP = "previewbuttongroup";
    private static final String PREVIEW_PARSING_BUTTONGROUP = "previewparsingbuttongroup";
    private static final String EDIT_BUTTONGROUP = "editbuttongroup";
    private static final String EDIT_PARSING_BUTTONGROUP = "editparsingbuttongroup";
    private static final String DEFAULT_PREVIEW_TYPE = "defaultpreviewtypenew";
    private static final String FILE_EDIT_MODE = "file_edit_mode";

    /**
     * WPS 预览类型：开放平台
     */
    private static final String WPS_PUBLIC = "21";

    /**
     * WPS 预览类型：私有化部署
     */
    private static final String WPS_PRIVATE = "22";

    /**
     * OnlyOffice 预览类型
     */
    private static final String ONLY_OFFICE = "3";

    private ParamUtil() {
    }

    /**
     * 预览类型
     *
     * @return 0 缺省，01 KKFileView，1 YZJ，21 WPS 开放平台，22 WPS 私有化，3 OnlyOffice，4 永中，5 自定义
     */
    public static String getPreviewType() {
        Map<String, Object> config = getFileServerConfig();
        String button = getString(config, PREVIEW_BUTTONGROUP);
        // getString never returns null, which a switch on a String requires.
        switch (button) {
            case "2":
                // Parsing mode "2" gives "22"; any other value, including blank, gives "21".
                return "2".equals(getString(config, PREVIEW_PARSING_BUTTONGROUP)) ? WPS_PRIVATE : WPS_PUBLIC;
            case "1":
            case "3":
            case "4":
            case "5":
                return button;
            // Covers "0", blank, a never-saved configuration and any unknown value.
            default:
                // 缺省预览：再看缺省预览的细分方式，未保存过时取缺省值
                String defaultType = getString(config, DEFAULT_PREVIEW_TYPE);
                if (StringUtils.isBlank(defaultType)) {
                    defaultType = getDefaultPreviewType();
                }
                // Only a sub-setting of "1" gives "01"; any other value, such as "0", gives "0".
                return "1".equals(defaultType) ? "01" : "0";
        }
    }

    /**
     * 编辑类型
     *
     * @return 21 WPS 开放平台，22 WPS 私有化，3 OnlyOffice，4 永中；缺省编辑时为编辑方式 file_edit_mode 的值
     */
    public static String getEditType() {
        Map<String, Object> config = getFileServerConfig();
        String button = getString(config, EDIT_BUTTONGROUP);
        // Edit values "1" and "5" are not listed, so they fall to the default branch and the
        // result is file_edit_mode.
        switch (button) {
            case "2":
                return "2".equals(getString(config, EDIT_PARSING_BUTTONGROUP)) ? WPS_PRIVATE : WPS_PUBLIC;
            case "3":
            case "4":
                return button;
            default:
                String editMode = getString(config, FILE_EDIT_MODE);
                if (StringUtils.isBlank(editMode)) {
                    Object defaultEditType = getDefaultEditType();
                    // With no saved mode and no declared default the result is an empty string,
                    // not a type code.
                    editMode = defaultEditType == null ? "" : defaultEditType.toString();
                }
                return editMode;
        }
    }

    /**
     * 缺省预览下的细分方式的缺省值：取配置页字段 defaultpreviewtypenew 声明的缺省值，没有时为 0（文件服务自身的预览）
     *
     * @return 缺省预览方式
     */
    public static String getDefaultPreviewType() {
        Object defValue = getFieldDefaultValue(DEFAULT_PREVIEW_TYPE);
        // A declared default that is null or blank is treated as "0".
        return defValue == null || StringUtils.isBlank(defValue.toString()) ? "0" : defValue.toString();
    }

    /**
     * 缺省编辑方式：取配置页字段 file_edit_mode 声明的缺省值
     *
     * @return 缺省编辑方式，没有声明时为 null
     */
    public static Object getDefaultEditType() {
        return getFieldDefaultValue(FILE_EDIT_MODE);
    }

    /**
     * 预览方式的样式（YZJ、WPS 预览打开的样式）
     *
     * @return 预览样式
     */
    public static Object getPreviewStyle() {
        // Returns the raw stored object, which is null when the key was never saved.
        return getFileServerConfig().get("previewstyle");
    }

    /**
     * OnlyOffice 的 JWT 密钥（预览）
     *
     * @return 密钥，未配置时为空串
     */
    public static String getOnlyOfficeJwtKey() {
        return getString(getFileServerConfig(), "jwtsecret");
    }

    /**
     * OnlyOffice 参数
     *
     * @param isPreview 预览为 true，编辑为 false
     * @return onlyOfficeServerUrl：浏览器访问 OnlyOffice 的地址；onlyOfficeDeployAddress：本系统访问 OnlyOffice 的部署地址
     */
    public static Map<String, String> getOnlyOfficeParam(boolean isPreview) {
        Map<String, Object> config = getFileServerConfig();
        Map<String, String> param = new HashMap<>(4);
        param.put("onlyOfficeServerUrl",
                trimEndSlash(getString(config, isPreview ? "onlyofficeserviceaddress1" : "onlyofficeserviceaddress2")));
        param.put("onlyOfficeDeployAddress",
                trimEndSlash(getString(config, isPreview ? "onlyofficedeployaddress" : "onlyofficedeployaddress1")));
        return param;
    }

    /**
     * 是否使用 WPS V3 接口：配置了 WPS V3 服务地址时使用
     *
     * @return 是否 WPS V3
     */
    public static boolean isWpsV3() {
        return StringUtils.isNotBlank(getString(getFileServerConfig(), "wpsv3serveraddress"));
    }

    /**
     * WPS V3 的应用 ID（与开放平台预览的应用 ID 相同）
     *
     * @return 应用 ID
     */
    public static String getWpsV3AppId() {
        return getString(getFileServerConfig(), "wpsappid1");
    }

    /**
     * WPS 开放平台参数
     *
     * @param isPreview 预览为 true，编辑为 false
     * @return wps.appid、wps.appsecret
     */
    public static Map<String, Object> getWpsPublicParam(boolean isPreview) {
        Map<String, Object> config = getFileServerConfig();
        Map<String, Object> param = new HashMap<>(4);
        param.put("wps.appid", getString(config, isPreview ? "wpsappid1" : "wpsappid2"));
        param.put("wps.appsecret", getString(config, isPreview ? "wpsappsecret1" : "wpsappsecret2"));
        return param;
    }

    /**
     * WPS 私有化部署参数
     *
     * @param isPreview 预览为 true，编辑为 false
     * @return wpsPrivateAppId（应用包名）、wpsPrivateSecret（应用密钥）、wpsPrivateServerUrl（文件服务器访问地址）
     */
    public static Map<String, String> getWpsPrivateParam(boolean isPreview) {
        Map<String, Object> config = getFileServerConfig();
        Map<String, String> param = new HashMap<>(4);
        param.put("wpsPrivateAppId", getString(config, isPreview ? "apppackage1" : "apppackage2"));
        param.put("wpsPrivateSecret", getString(config, isPreview ? "appsecret1" : "appsecret2"));
        param.put("wpsPrivateServerUrl",
                trimEndSlash(getString(config, isPreview ? "wpsfileserviceaddress1" : "wpsfileserviceaddress2")));
        return param;
    }

    /**
     * YZJ（及自定义）预览参数，交给文件服务的预览接口
     *
     * @return YZJ 网关的各项参数
     */
    public static Map<String, String> getYzjParam() {
        Map<String, Object> config = getFileServerConfig();
        Map<String, String> param = new HashMap<>(16);
        param.put("yunHome.serverUrl", getString(config, "url"));
        param.put("yunHome.apiGateway.clientId", getString(config, "clientid"));
        param.put("yunHome.apiGateway.clientSecret", getString(config, "clientsecret"));
        param.put("yunHome.apiGateway.tid", getString(config, "tid"));
        param.put("yunHome.apiGateway.uid", getString(config, "uid"));
        param.put("yunHome.apiGateway.tidSecret", getString(config, "tidsecret"));
        param.put("yunHome.apiGateway.yzjPreviewStyle", getString(config, "previewstyle"));
        param.put("yunHome.customPreviewExt", getString(config, "custompreviewext"));
        return param;
    }

    /**
     * 预览方式的附加回调参数（拼在发给预览服务的地址后，形如 &amp;a=1&amp;b=2）
     *
     * @param type      预览方式，目前只有 WPS（2）可配置
     * @param isPreview 预览为 true，编辑为 false
     * @return 附加参数，未配置时为 null
     */
    public static String getParamByType(String type, boolean isPreview) {
        // Only the exact string "2" passes; the derived codes "21" and "22" return null here.
        if (!"2".equals(type)) {
            return null;
        }
        Map<String, Object> config = getFileServerConfig();
        String parsing = getString(config, isPreview ? PREVIEW_PARSING_BUTTONGROUP : EDIT_PARSING_BUTTONGROUP);
        // Example: edit with parsing "2" reads "wpspricallbackparam1", and preview with parsing
        // blank reads "wpspubcallbackparam".
        String key = "2".equals(parsing) ? "wpspricallbackparam" : "wpspubcallbackparam";
        String value = getString(config, isPreview ? key : key + "1");
        return StringUtils.isBlank(value) ? null : value;
    }

    /**
     * 永中预览服务地址
     *
     * @return 地址，不以“/”结尾
     */
    public static String getYozoPreviewServerAddress() {
        return trimEndSlash(getString(getFileServerConfig(), "tomcatintranetaddress1"));
    }

    /**
     * 永中编辑服务地址
     *
     * @return 地址，不以“/”结尾
     */
    public static String getYozoEditServerAddress() {
        return trimEndSlash(getString(getFileServerConfig(), "tomcatintranetaddress2"));
    }

    /**
     * 自定义预览的文件类型（YZJ、自定义预览时可预览的扩展名，逗号分隔）
     *
     * @return 配置的文本
     */
    public static String getCustomPreviewExt() {
        return getString(getFileServerConfig(), "custompreviewext");
    }

    /**
     * 地址替换所用的地址
     * <p>
     * 发给外部服务的本系统下载地址（kind 为 0）按当前预览（编辑）类型替换为所配的下载域名：
     * WPS 开放平台 wpspubdowndomain，WPS 私有化 wpspridowndomain，OnlyOffice onlyofficedowndomain；
     * 外部服务返回的地址（kind 为 1）在 WPS 私有化时替换为 wpspriurlreplace。编辑用的字段带后缀“1”。
     * </p>
     *
     * @param kind      0 发给外部服务的下载地址，1 外部服务返回的地址
     * @param isPreview 预览为 true，编辑为 false
     * @return 所配地址，未配置或当前方式不需替换时为空串
     */
    public static String getReplaceAddress(String kind, boolean isPreview) {
        // The type depends on isPreview, so the same kind can select different keys for preview
        // and edit.
        String type = isPreview ? getPreviewType() : getEditType();
        String key = null;
        if ("0".equals(kind)) {
            if (WPS_PUBLIC.equals(type)) {
                key = "wpspubdowndomain";
            } else if (WPS_PRIVATE.equals(type)) {
                key = "wpspridowndomain";
            } else if (ONLY_OFFICE.equals(type)) {
                key = "onlyofficedowndomain";
            }
        } else if ("1".equals(kind) && WPS_PRIVATE.equals(type)) {
            key = "wpspriurlreplace";
        }
        if (key == null) {
            return "";
        }
        // Edit uses the key plus "1", such as "onlyofficedowndomain1"; trailing slashes are
        // stripped so the host can be joined to a path.
        return trimEndSlash(getString(getFileServerConfig(), isPreview ? key : key + "1"));
    }

    /**
     * 文件服务器配置页保存的参数
     */
    private static Map<String, Object> getFileServerConfig() {
        // Loads on every call rather than keeping a copy, so each getter sees the latest cached
        // parameters.
        IParameterReaderService readerService = ServiceSvcFactory.getService(IParameterReaderService.class);
        Map<String, Object> config = readerService.loadPublicParameterFromCache(FILE_SERVER_CONFIG);
        // A null result becomes an empty map, so getString and get return empty or null values
        // instead of failing.
        return config == null ? Collections.emptyMap() : config;
    }

    private static String getString(Map<String, Object> config, String key) {
        Object value = config.get(key);
        // Values are trimmed, so whitespace-only settings count as blank.
        return value == null ? "" : value.toString().trim();
    }

    private static String trimEndSlash(String address) {
        String result = address;
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * 配置页字段声明的缺省值
     */
    private static Object getFieldDefaultValue(String fieldKey) {
        try {
            // Any runtime exception from the metadata lookup is logged at debug level and turned
            // into null, which the callers treat as no declared default.
            DynamicProperty property = EntityMetadataCache.getDataEntityType(FILE_SERVER_CONFIG).findProperty(fieldKey);
            return property == null ? null : property.getDefValue();
        } catch (RuntimeException e) {
            log.debug("读取文件服务器配置字段缺省值失败：" + fieldKey + "，" + e.getMessage());
            return null;
        }
    }
}
