// 平台替身：带 JDBC 类型（java.sql.Types）的 SQL 参数，按位置绑定到 "?"。
package kd.bos.db;

public class SqlParameter {

    final String name;
    final int sqlType;
    final Object value;

    public SqlParameter(String name, int sqlType, Object value) {
        this.name = name;
        this.sqlType = sqlType;
        this.value = value;
    }
}
