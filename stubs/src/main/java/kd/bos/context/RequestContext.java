// 平台替身：请求上下文（当前用户、租户、账套），取自设置 host.user/host.tenant/host.account 等，不做登录。
package kd.bos.context;

import kd.bos.host.HostSettings;
import kd.bos.lang.Lang;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String tenantId = HostSettings.get("host.tenant", "tenant1");
    private String tenantCode = tenantId;
    private String accountId = HostSettings.get("host.account", "1001");
    private String userId = HostSettings.get("host.user", "1");
    private String userName = HostSettings.get("host.username", "administrator");
    private long orgId = Long.parseLong(HostSettings.get("host.org", "100000"));
    private String client = "web";
    private String loginIP = "127.0.0.1";
    private String clientFullContextPath = HostSettings.baseUrl() + "/";

    public static RequestContext get() {
        return getOrCreate();
    }

    public static RequestContext getOrCreate() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            CURRENT.set(rc);
        }
        return rc;
    }

    /** 每个请求开始时由宿主调用：按请求重建上下文 */
    public static RequestContext reset(String client, String loginIP) {
        RequestContext rc = new RequestContext();
        if (client != null) {
            rc.client = client;
        }
        if (loginIP != null) {
            rc.loginIP = loginIP;
        }
        CURRENT.set(rc);
        return rc;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }
}
