// 平台替身：事务入口；requiresNew 为本线程开一个新事务，其间本线程的 DB 调用都在其中执行。
package kd.bos.db.tx;

import kd.bos.db.DB;

public final class TX {

    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle(DB.beginTransaction());
    }
}
