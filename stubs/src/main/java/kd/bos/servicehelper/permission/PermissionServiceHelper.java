// 平台替身：权限帮助类：功能权限、字段权限、升级时追加授权（记入 HostPermission）。
package kd.bos.servicehelper.permission;

import java.util.Arrays;
import java.util.List;

import kd.bos.host.HostPermission;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.model.PermResult;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    /** 1 有权，0 无权 */
    public static int checkFunctionPermission(long userId, long orgId, String entityNum, String permItemId) {
        return HostPermission.allowed(entityNum, permItemId) ? 1 : 0;
    }

    public static FieldControlRule getFieldControlRule(long userId, long orgId, String appId, String entityNum) {
        FieldControlRule rule = new FieldControlRule();
        for (String d : HostPermission.denied()) {
            if (d.startsWith("field:")) {
                rule.getCanNotReadFields().add(d.substring("field:".length()));
            }
        }
        return rule;
    }

    /** 每行：应用 id 数组、表单 id、功能点、授权分录 id 数组 */
    public static PermResult appendPermItemAuthByAppUpgrade(List<Object[]> items, StringBuilder info) {
        for (Object[] item : items) {
            String grant = Arrays.toString((String[]) item[0]) + "/" + item[1] + "/" + item[2] + "/"
                    + Arrays.toString((Long[]) item[3]);
            if (!HostPermission.allowed((String) item[1], (String) item[2])) {
                info.append("refused: ").append(grant);
                return new PermResult(false, info.toString());
            }
            HostPermission.grant(grant);
        }
        return new PermResult(true, info.toString());
    }
}
