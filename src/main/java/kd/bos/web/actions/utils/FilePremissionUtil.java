/*
 * Answers attachment permission questions for web actions. It decides whether a page opened with
 * the hasRight parameter already grants access, and whether the current user holds a function
 * permission on any business object referencing a file. Upload and temporary-file download checks
 * both rest on those answers. Every entity check funnels into hasEntityPermission, which calls
 * PermissionServiceHelper with the current user and org. The on/off switches are fetched from
 * IAttachmentService through DispatchServiceHelper on each call. Refusals surface as a KDException
 * with genNoPermissionTips text or, for uploads, as a JSON error written to the response.
 */
package kd.bos.web.actions.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.web.DispatchServiceHelper;

/**
 * 附件的权限校验：页面已有权限的判断，业务对象权限项校验，文件下载、临时文件下载、上传的权限校验及无权限提示。
 * <p>
 * 权限数据以 Map 表示：entityNum 业务对象，permItem 权限项（缺省为下载），appId 应用，billPkId 数据主键。
 * </p>
 */
public class FilePremissionUtil {

    private static final Log log = LogFactory.getLog(FilePremissionUtil.class);

    private static final String BOS_ATTACHMENT = "bos-attachment";

    private static final String NO_PERMISSION = "NO Permission!";

    /**
     * 下载权限项
     */
    private static final String PERM_DOWNLOAD = "2NJ5XVVCMBCL";

    /**
     * 页面打开参数：页面已校验过权限（如从流程打开的单据），其附件不再按业务对象校验
     */
    private static final String HAS_RIGHT = "hasRight";

    /**
     * 临时文件的权限数据在缓存里的键前缀（后接临时文件 id）
     */
    private static final String TEMP_FILE_CHECK_ID = "TempFileCheckId:";

    /**
     * Looked up only when the TempFileCheckId: entry for the same id is missing or blank.
     */
    private static final String REPORT_TEMP_FILE_CHECK_ID = "ReportTempFileCheckId:";

    /**
     * Cache with an empty region name; it holds the JSON permission maps that checkTempFile reads
     * for temporary files.
     */
    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    private FilePremissionUtil() {
    }

    /**
     * 请求所在页面（参数 pageId）是否已有权限
     *
     * @param request 请求
     * @return 已有权限为 true
     */
    public static boolean tryGetHasRightValue(HttpServletRequest request) {
        // A null request has no page and so no prior right.
        if (request == null) {
            return false;
        }
        return tryGetHasRightValue(request.getParameter("pageId"));
    }

    /**
     * 页面是否已有权限：页面打开参数 hasRight 为 true
     *
     * @param pageId 页面标识
     * @return 已有权限为 true；页面不存在时为 false
     */
    public static boolean tryGetHasRightValue(String pageId) {
        IFormView view = getView(pageId);
        if (view == null) {
            return false;
        }
        FormShowParameter showParameter = view.getFormShowParameter();
        // The parameter goes through String.valueOf, so a Boolean true or the string "true" in any
        // case counts; a missing parameter becomes "null" and so false.
        return showParameter != null && Boolean.parseBoolean(String.valueOf(showParameter.getCustomParam(HAS_RIGHT)));
    }

    /**
     * 页面上单据数据的主键
     *
     * @param pageId 页面标识
     * @return 主键；页面不存在或没有数据时为 null
     */
    public static Object genBillPkId(String pageId) {
        IFormView view = getView(pageId);
        // A missing view or model yields null rather than an exception.
        if (view == null || view.getModel() == null) {
            return null;
        }
        DynamicObject dataEntity = view.getModel().getDataEntity();
        return dataEntity == null ? null : dataEntity.getPkValue();
    }

    /**
     * 当前用户对引用文件的业务对象是否有权限：有其中任一业务对象的权限项即可
     *
     * @param refEntityList 引用文件的业务对象，每项含 entityNum、permItem（缺省为下载）
     * @return 有权限为 true；没有需校验的业务对象时为 true
     */
    public static boolean hasEntityPermission(List<Map<String, Object>> refEntityList) {
        // No referencing objects means nothing to check, so access is allowed.
        if (refEntityList == null || refEntityList.isEmpty()) {
            return true;
        }
        RequestContext rc = RequestContext.get();
        // Tracks whether any entry had an entity number. A list of only blank entries is allowed,
        // but one checked and refused entry with no grant gives false: for example,
        // [{entityNum:""}, {entityNum:"a"}] with "a" refused returns false.
        boolean checked = false;
        for (Map<String, Object> refEntity : refEntityList) {
            String entityNum = getString(refEntity, "entityNum");
            if (StringUtils.isBlank(entityNum)) {
                continue;
            }
            checked = true;
            String permItem = getPermItem(refEntity);
            // Only a result of 1 counts as granted; the first granting entity ends the loop.
            if (PermissionServiceHelper.checkFunctionPermission(rc.getCurrUserId(), rc.getOrgId(), entityNum,
                    permItem) == 1) {
                return true;
            }
            // Each refusal is logged and the loop moves on, since a later entity may still grant
            // access.
            log.info("user " + rc.getUserId() + " has no permission " + permItem + " of " + entityNum);
        }
        return !checked;
    }

    /**
     * 校验文件权限（附件权限校验开启时）
     *
     * @param param path 文件路径，entityNum 业务对象，permItem 权限项
     * @return 文件路径
     * @throws KDException 无权限
     */
    public static String checkFilePremission(Map<String, Object> param) {
        // The path is read first so it is returned unchanged whether or not the switch is on; it
        // is null when absent.
        String path = getString(param, "path");
        if (!isCheckFilePermission()) {
            return path;
        }
        // The param map itself serves as the entity entry, so its entityNum and permItem keys are
        // checked, with the download item used when permItem is blank.
        if (!hasEntityPermission(Collections.singletonList(param))) {
            throw new KDException(new ErrorCode(NO_PERMISSION,
                    genNoPermissionTips(getString(param, "entityNum"), getPermItem(param))));
        }
        return path;
    }

    /**
     * 校验临时文件的下载权限（临时文件权限校验开启时）：临时文件有权限数据时（缓存 TempFileCheckId:id），须有其业务对象的权限
     *
     * @param request        临时文件下载请求（参数 id 为临时文件 id）
     * @param throwException 无权限时是否抛出异常
     * @return 有权限为 true
     * @throws KDException 无权限且 throwException 为 true
     */
    @SuppressWarnings("unchecked")
    public static boolean checkTempFile(HttpServletRequest request, boolean throwException) {
        // Anything other than a Boolean true or the string "true" from the service turns the
        // temporary-file check off.
        if (!Boolean.parseBoolean(String.valueOf(DispatchServiceHelper.invokeBOSService(
                IAttachmentService.class.getSimpleName(), "checkTempFilePermission")))) {
            return true;
        }
        // A page already opened with hasRight skips the per-file rule.
        if (tryGetHasRightValue(request)) {
            return true;
        }
        String id = request.getParameter("id");
        if (StringUtils.isBlank(id)) {
            return true;
        }
        // The temporary file entry is tried before the report entry; both are keyed by the
        // request's id parameter.
        Object json = redisCache.get(TEMP_FILE_CHECK_ID + id);
        if (json == null || StringUtils.isBlank(json.toString())) {
            json = redisCache.get(REPORT_TEMP_FILE_CHECK_ID + id);
        }
        // A file with no stored rule is downloadable by anyone who reaches this point.
        if (json == null || StringUtils.isBlank(json.toString())) {
            return true;
        }
        // The deserialized map is copied into a HashMap before use, and missing keys fall back as
        // in hasEntityPermission.
        Map<String, Object> refEntity = new HashMap<>(SerializationUtils.fromJsonString(json.toString(), Map.class));
        if (hasEntityPermission(Collections.singletonList(refEntity))) {
            return true;
        }
        // With throwException false, the caller gets false and decides how to answer.
        if (throwException) {
            throw new KDException(new ErrorCode(NO_PERMISSION,
                    genNoPermissionTips(getString(refEntity, "entityNum"), getPermItem(refEntity))));
        }
        return false;
    }

    /**
     * 校验上传权限，无权限时把提示写回客户端
     *
     * @param request  上传请求（可为 null）
     * @param response 响应
     * @param appId    应用
     * @param fId      业务对象
     * @param permItem 权限项
     * @return 有权限为 true
     * @throws IOException 写响应失败
     */
    public static boolean checkUploadPermission(HttpServletRequest request, HttpServletResponse response, String appId,
            String fId, String permItem) throws IOException {
        // Same check with no file item, so the refusal log carries no file name.
        return checkUploadPermission(request, response, appId, fId, permItem, null);
    }

    /**
     * 校验上传权限，无权限时把提示写回客户端
     *
     * @param request  上传请求（可为 null）
     * @param response 响应
     * @param appId    应用
     * @param fId      业务对象，为空时不校验
     * @param permItem 权限项
     * @param fileItem 上传的文件（用于记录日志，可为 null）
     * @return 有权限为 true
     * @throws IOException 写响应失败
     */
    public static boolean checkUploadPermission(HttpServletRequest request, HttpServletResponse response, String appId,
            String fId, String permItem, FileItem fileItem) throws IOException {
        // Short-circuit order matters: the remote switch is fetched only for a non-blank fId, and
        // the page lookup happens only when the switch is on.
        if (StringUtils.isBlank(fId) || !isCheckFilePermission() || tryGetHasRightValue(request)) {
            return true;
        }
        Map<String, Object> refEntity = new HashMap<>(4);
        refEntity.put("entityNum", fId);
        // appId is stored, but hasEntityPermission reads only entityNum and permItem.
        refEntity.put("appId", appId);
        refEntity.put("permItem", permItem);
        List<Map<String, Object>> refEntityList = new ArrayList<>(1);
        refEntityList.add(refEntity);
        if (hasEntityPermission(refEntityList)) {
            return true;
        }
        log.info("upload refused: " + fId + " " + permItem + (fileItem == null ? "" : " " + fileItem.getFileName()));
        Map<String, String> result = new HashMap<>(2);
        result.put("status", "error");
        result.put("description", genNoPermissionTips(fId, permItem));
        // The response already carries {"status":"error","description":...} when false is
        // returned.
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
        return false;
    }

    /**
     * 无权限提示
     *
     * @param entityNum 业务对象
     * @param permItem  权限项
     * @return 形如“无“业务对象名”的“下载”权限，请联系管理员。”
     */
    public static String genNoPermissionTips(String entityNum, String permItem) {
        // Falls back to the entity number itself, or an empty string for null, when no caption is
        // found.
        String entityName = entityNum == null ? "" : entityNum;
        if (StringUtils.isNotBlank(entityNum)) {
            try {
                FormConfig formConfig = FormMetadataCache.getFormConfig(entityNum);
                LocaleString caption = formConfig == null ? null : formConfig.getCaption();
                if (caption != null && StringUtils.isNotBlank(caption.toString())) {
                    entityName = caption.toString();
                }
            } catch (RuntimeException e) {
                log.warn("get caption of " + entityNum + " failed: " + e.getMessage());
            }
        }
        // For example, an entity captioned "Sales order" with PERM_DOWNLOAD gives the localized
        // sentence with the names "Sales order" and "下载" filled in.
        return String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "FilePremissionUtil_0",
                BOS_ATTACHMENT), entityName, getPermItemName(permItem));
    }

    private static String getPermItemName(String permItem) {
        if (permItem == null) {
            return "";
        }
        // The four known items map to localized names, and any other code is shown as is; the
        // first case is the same code as PERM_DOWNLOAD.
        switch (permItem) {
            case "2NJ5XVVCMBCL":
                return ResManager.loadKDString("下载", "FilePremissionUtil_1", BOS_ATTACHMENT);
            case "2NJ5VA7D2ONF":
                return ResManager.loadKDString("预览", "FilePremissionUtil_2", BOS_ATTACHMENT);
            case "2NJ5YJOIS+MJ":
                return ResManager.loadKDString("删除", "FilePremissionUtil_3", BOS_ATTACHMENT);
            case "2NJ5SR4NUEJ=":
                return ResManager.loadKDString("上传", "FilePremissionUtil_4", BOS_ATTACHMENT);
            default:
                return permItem;
        }
    }

    /**
     * 附件权限校验开关（文件安全参数）
     */
    private static boolean isCheckFilePermission() {
        return Boolean.parseBoolean(String.valueOf(DispatchServiceHelper.invokeBOSService(
                IAttachmentService.class.getSimpleName(), "checkFilePermission")));
    }

    private static IFormView getView(String pageId) {
        if (StringUtils.isBlank(pageId)) {
            return null;
        }
        try {
            // A failed lookup is logged and treated like a missing page, so callers see false or
            // null rather than an exception.
            return SessionManager.getCurrent().getViewNoPlugin(pageId);
        } catch (RuntimeException e) {
            log.warn("get view of page " + pageId + " failed: " + e.getMessage());
            return null;
        }
    }

    private static String getPermItem(Map<String, Object> refEntity) {
        String permItem = getString(refEntity, "permItem");
        // A blank or missing item defaults to download.
        return StringUtils.isBlank(permItem) ? PERM_DOWNLOAD : permItem;
    }

    private static String getString(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        // Any value is turned to text with toString; a null map or a missing key gives null.
        return value == null ? null : value.toString();
    }
}
