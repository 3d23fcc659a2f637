// 平台替身：数据库访问，转交内嵌 H2 库（所有路由同一库），首次使用时按 schema.sql 建表。
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.h2.jdbcx.JdbcConnectionPool;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.HostSettings;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class DB {

    private static final Log log = LogFactory.getLog(DB.class);

    private static final ErrorCode DB_ERROR = new ErrorCode("bos.db.error", "%s");

    /** 本线程正在进行的事务（TX.requiresNew 开启），栈顶为当前事务 */
    private static final ThreadLocal<Deque<Connection>> TX_STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private static volatile JdbcConnectionPool pool;

    private DB() {
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return query(route, "select count(*) from information_schema.tables where lower(table_name) = lower(?)",
                new Object[]{tableName}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    /** params 按位置绑定到 "?"，元素可以是普通值或 SqlParameter */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        Connection conn = acquire();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw fail(sql, e);
        } finally {
            release(conn);
        }
    }

    public static void execute(DBRoute route, String sql) {
        Connection conn = acquire();
        try (Statement st = conn.createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw fail(sql, e);
        } finally {
            release(conn);
        }
    }

    /** 每个 Object[] 是一行参数，元素可以是普通值或 SqlParameter */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        Connection conn = acquire();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw fail(sql, e);
        } finally {
            release(conn);
        }
    }

    /** 全库共用一个序列，各表的主键互不重复 */
    public static long genLongId(String tableName) {
        return query(DBRoute.base, "select next value for seq_genlongid", null, rs -> {
            rs.next();
            return rs.getLong(1);
        });
    }

    // ---- 以下供事务替身（kd.bos.db.tx）使用 ----

    public static Connection beginTransaction() {
        try {
            Connection conn = pool().getConnection();
            conn.setAutoCommit(false);
            TX_STACK.get().push(conn);
            return conn;
        } catch (SQLException e) {
            throw fail("begin transaction", e);
        }
    }

    public static void endTransaction(Connection conn) {
        TX_STACK.get().remove(conn);
        try {
            conn.close();
        } catch (SQLException e) {
            log.error("close connection failed", e);
        }
    }

    // ---- 内部 ----

    private static Connection acquire() {
        Connection tx = TX_STACK.get().peek();
        if (tx != null) {
            return tx;
        }
        try {
            return pool().getConnection();
        } catch (SQLException e) {
            throw fail("get connection", e);
        }
    }

    private static void release(Connection conn) {
        if (conn == TX_STACK.get().peek()) {
            return;
        }
        try {
            conn.close();
        } catch (SQLException e) {
            log.error("close connection failed", e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof SqlParameter) {
                SqlParameter sp = (SqlParameter) p;
                if (sp.value == null) {
                    ps.setNull(i + 1, sp.sqlType);
                } else {
                    ps.setObject(i + 1, sp.value, sp.sqlType);
                }
            } else {
                ps.setObject(i + 1, p);
            }
        }
    }

    private static KDException fail(String sql, Exception e) {
        return new KDException(e, DB_ERROR, "SQL failed: " + sql + " (" + e.getMessage() + ")");
    }

    private static JdbcConnectionPool pool() {
        if (pool == null) {
            synchronized (DB.class) {
                if (pool == null) {
                    String url = HostSettings.dbUrl();
                    JdbcConnectionPool p = JdbcConnectionPool.create(url, "sa", "");
                    try (Connection conn = p.getConnection(); Statement st = conn.createStatement()) {
                        st.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
                    } catch (SQLException e) {
                        p.dispose();
                        throw fail("schema.sql", e);
                    }
                    log.info("database ready: " + url);
                    pool = p;
                }
            }
        }
        return pool;
    }
}
