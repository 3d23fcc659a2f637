// 平台替身：按租户读系统属性（先找 key.租户，再找 key）。
package kd.bos.session;

public final class SystemPropertyUtils {

    private SystemPropertyUtils() {
    }

    public static String getProptyByTenant(String key, String tenantId) {
        return kd.bos.login.utils.SystemPropertyUtils.getProptyByTenant(key, tenantId);
    }

    public static Boolean getBoolean(String tenantId, String key, Boolean def) {
        String v = getProptyByTenant(key, tenantId);
        return v == null ? def : Boolean.valueOf(v.trim());
    }
}
