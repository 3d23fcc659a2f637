/*
 * Resolves a print file's path from an entry in the shared distributed cache, keyed by the
 * request's attachId. The cached JSON holds the path and may also hold the owner's user id, the
 * form and app ids, and a checkPermission flag. Unless the flag turns checks off, the caller must
 * be the recorded user and must hold a fixed permission item on the form within its app.
 */
package kd.bos.web.actions.handler;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class PrintAttachHandle implements IAttachHandle {
    private static String BOS_ATTACHMENT = "bos-attachment";
    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    @Override
    public String handler(HttpServletRequest request) throws Exception {
        String attachId = request.getParameter("attachId");
        // A missing entry is reported with a message asking the user to fetch the file address
        // again.
        String content = (String) redisCache.get(attachId);
        if (content == null) {
            throw new KDBizException(ResManager.loadKDString("文件地址已失效，请重新获取。", "PrintAttachHandle_2", BOS_ATTACHMENT));
        }
        Map config = SerializationUtils.fromJsonString(content, Map.class);
        String path = (String) config.get("path");
        Object checkPermission = config.get("checkPermission");
        // Checks are skipped only when the flag is present and is not "true" in any case, e.g.
        // "false"; an absent flag runs every check. The flag must be stored as a string, since it
        // is cast to String.
        if (checkPermission != null && !Boolean.parseBoolean((String) checkPermission)) {
            return path;
        }
        String userId = String.valueOf(config.get("userId"));
        String curUserId = RequestContext.get().getUserId();
        // The comparison ignores letter case, and the recorded id is text here whether it was
        // stored as a number or a string.
        if (!curUserId.equalsIgnoreCase(userId)) {
            throw new KDException(new ErrorCode("NO Permission!", ResManager.loadKDString("无访问权限！", "PrintAttachHandle_1", BOS_ATTACHMENT)), new Object[0]);
        }
        String formId = (String) config.get("formId");
        Object appId = config.get("appId");
        // Without a stored app id, the app is looked up from the form number.
        if (appId == null) {
            appId = BizAppServiceHelp.getAppIdByFormNum(formId);
        }
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        // The recorded user id, now known to match the current user, is parsed as a long, so it
        // must be numeric.
        boolean hasPermission = permissionService.checkPermission(Long.parseLong(userId), (String) appId, formId, "4730fc9e000000ac");
        if (!hasPermission) {
            throw new KDException(new ErrorCode("NO Permission!", ResManager.loadKDString("无访问权限！", "PrintAttachHandle_1", BOS_ATTACHMENT)), new Object[0]);
        }
        return path;
    }
}
