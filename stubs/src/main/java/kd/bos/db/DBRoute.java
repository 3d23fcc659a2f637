// 平台替身：数据库路由；替身中所有路由都落到同一个内嵌 H2 库。
package kd.bos.db;

public class DBRoute {

    public static final DBRoute base = new DBRoute("sys");

    public static final DBRoute basedata = new DBRoute("basedata");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
