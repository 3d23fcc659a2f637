// 平台替身：权限服务接口。
package kd.bos.permission.api;

public interface PermissionService {

    boolean checkPermission(long userId, String appId, String entityNum, String permItemId);

    boolean hasViewPermission(long userId, String appId, String entityNum);
}
