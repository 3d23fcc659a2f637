// 平台替身：权限判断：全部放行，设置 host.deny（逗号分隔）里列出的功能点、表单或 "field:字段" 除外；授权记入内存。
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class HostPermission {

    private static final List<String> GRANTS = Collections.synchronizedList(new ArrayList<>());

    private HostPermission() {
    }

    public static Set<String> denied() {
        String v = HostSettings.get("host.deny", "");
        Set<String> set = new HashSet<>();
        for (String s : v.split(",")) {
            if (!s.trim().isEmpty()) {
                set.add(s.trim());
            }
        }
        return set;
    }

    /** 任一名字（功能点、表单、应用）在拒绝名单里即无权 */
    public static boolean allowed(String... names) {
        Set<String> denied = denied();
        return Arrays.stream(names).noneMatch(n -> n != null && denied.contains(n));
    }

    public static void grant(String grant) {
        GRANTS.add(grant);
    }

    public static List<String> grants() {
        return GRANTS;
    }
}
