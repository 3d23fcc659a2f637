/*
 * Decides whether the current request user may fetch a print result or read a template resource,
 * and records resource grants for that user. A print result is refused to anyone but the user
 * stored in it. Only when the tenant property print.limit is "true" does the code go on to the
 * function permission check or consult grants. Grants sit in the distributed cache region
 * CachePrtRegion under keys built from the current user id and the resource id. A grant therefore
 * counts only for checkMetaRcPermission calls made under the same user as setMetaRcPermission.
 */
package kd.bos.svc.util.print;

import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 打印的权限：打印结果只给发起打印的用户；模板资源（设计器上传的图片）由上传者等被授权的用户读取。
 * 与打印模板的权限一样，租户属性 print.limit 为 true 时才校验功能权限与资源授权。
 */
public class PrintPermissionUtil {

    private static final Log log = LogFactory.getLog(PrintPermissionUtil.class);

    /** 打印功能点 */
    private static final String PRINT_PERM_ITEM = "4730fc9e000000ac";

    /**
     * The region name matches the cache in PrtTaskResultServiceHelper, so both work in one
     * keyspace, and grant keys carry the metarc_ prefix.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("CachePrtRegion", new DistributeCacheHAPolicy(true, true));

    private PrintPermissionUtil() {
    }

    /**
     * 当前用户能否取打印结果
     *
     * @param isMobile  是否移动端（移动端有单据的查看权即可，PC 端要有打印权）
     * @param prtResult 打印结果
     */
    public static boolean checkPermission(boolean isMobile, PrtTaskResult prtResult) {
        String userId = RequestContext.get().getUserId();
        // The owner check comes before the limit check, so a result stays private to its user even
        // when print.limit is off.
        if (!StringUtils.equals(userId, prtResult.getUserId())) {
            log.info("print result of user " + prtResult.getUserId() + " is refused to user " + userId);
            return false;
        }
        if (!isLimit()) {
            return true;
        }
        String formId = prtResult.getFormId();
        // A blank app id on the result falls back to looking up the app by form number.
        String appId = StringUtils.isNotBlank(prtResult.getAppId()) ? prtResult.getAppId()
                : BizAppServiceHelp.getAppIdByFormNum(formId);
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        // The request user id must be numeric here, or Long.parseLong throws
        // NumberFormatException.
        long uid = Long.parseLong(userId);
        return isMobile ? permissionService.hasViewPermission(uid, appId, formId)
                : permissionService.checkPermission(uid, appId, formId, PRINT_PERM_ITEM);
    }

    /**
     * 当前用户能否读取模板资源
     *
     * @param rcId 资源 id
     */
    public static boolean checkMetaRcPermission(String rcId) {
        // With the limit off, every resource is readable; with it on, only ids granted to this
        // same user are.
        return !isLimit() || cache.contains(rcKey(rcId));
    }

    /**
     * 授权当前用户读取这些模板资源
     *
     * @param rcIds 资源 id
     */
    public static void setMetaRcPermission(List<String> rcIds) {
        for (String rcId : rcIds) {
            // The stored value is only a marker, since the check uses contains; a repeated id just
            // overwrites its key.
            cache.put(rcKey(rcId), "true");
        }
    }

    private static String rcKey(String rcId) {
        // For example, user 1001 and resource r1 give the key metarc_1001_r1.
        return "metarc_" + RequestContext.get().getUserId() + "_" + rcId;
    }

    private static boolean isLimit() {
        // Any value other than exactly "true", including a missing property, means unrestricted.
        return "true".equals(SystemPropertyUtils.getProptyByTenant("print.limit", RequestContext.get().getTenantId()));
    }
}
