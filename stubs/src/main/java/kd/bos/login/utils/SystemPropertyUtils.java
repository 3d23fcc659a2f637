// 平台替身：按租户读系统属性（先找 key.租户，再找 key）。
package kd.bos.login.utils;

public final class SystemPropertyUtils {

    private SystemPropertyUtils() {
    }

    public static String getProptyByTenant(String key, String tenantId) {
        String v = System.getProperty(key + "." + tenantId);
        return v != null ? v : System.getProperty(key);
    }
}
