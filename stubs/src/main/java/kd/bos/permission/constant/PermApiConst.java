// 平台替身：权限常量。
package kd.bos.permission.constant;

public final class PermApiConst {

    /** 三员策略下系统管理员的分录 id */
    public static final Long THREE_STRATEGY_1_ADMIN_ENTRYID = 1L;

    private PermApiConst() {
    }
}
