// 平台替身：权限服务的实现，按 HostPermission 的拒绝名单判断。
package kd.bos.host;

import kd.bos.permission.api.PermissionService;

public class HostPermissionService implements PermissionService {

    @Override
    public boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        // Ignores userId, unlike the platform service, which checks that user's rights.
        return HostPermission.allowed(appId, entityNum, permItemId);
    }

    @Override
    public boolean hasViewPermission(long userId, String appId, String entityNum) {
        return HostPermission.allowed(appId, entityNum, "view");
    }
}
