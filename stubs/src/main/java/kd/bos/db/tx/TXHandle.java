// 平台替身：事务句柄；关闭时提交本事务，并把本线程的数据库访问交还给外层。
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {

    private final Connection connection;

    TXHandle(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void close() {
        try {
            connection.commit();
        } catch (SQLException e) {
            throw new IllegalStateException("commit failed", e);
        } finally {
            DB.endTransaction(connection);
        }
    }
}
