// 平台替身：启动设置（系统属性，带默认值），端口、数据目录、当前用户等。
package kd.bos.host;

import java.io.File;

public final class HostSettings {

    private HostSettings() {
    }

    public static String get(String name, String def) {
        String v = System.getProperty(name);
        return v == null || v.isEmpty() ? def : v;
    }

    public static int port() {
        return Integer.parseInt(get("host.port", "8090"));
    }

    /** 数据目录：文件服务、数据库都在其下 */
    public static File dataDir() {
        File dir = new File(get("host.data", "data"));
        dir.mkdirs();
        return dir;
    }

    /** 本机地址，外部服务的替身也在此 */
    public static String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** 数据库 JDBC 地址：设置 host.db 优先，否则数据目录下的 H2 文件库 h2（PostgreSQL 兼容模式，标识符小写） */
    public static String dbUrl() {
        return get("host.db", "jdbc:h2:" + new File(dataDir(), "h2").getAbsolutePath()
                + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH");
    }
}
