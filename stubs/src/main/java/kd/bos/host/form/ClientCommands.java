// 平台替身：一次 /form.do 请求里各页面发给前端的指令，按先后记下。
package kd.bos.host.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ClientCommands {

    private static final ThreadLocal<List<Map<String, Object>>> CURRENT = new ThreadLocal<>();

    private ClientCommands() {
    }

    static void begin() {
        CURRENT.set(new ArrayList<>());
    }

    static List<Map<String, Object>> end() {
        List<Map<String, Object>> list = CURRENT.get();
        CURRENT.remove();
        return list == null ? new ArrayList<>() : list;
    }

    static void add(Map<String, Object> command) {
        List<Map<String, Object>> list = CURRENT.get();
        if (list != null) {
            list.add(command);
        }
    }
}
