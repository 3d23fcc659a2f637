// 平台替身：按 id 取用户信息（实体 bos_user 的 id、name）。
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    public static List<Map<String, Object>> getUserInfoByID(List<Long> userIds) {
        List<Map<String, Object>> infos = new ArrayList<>();
        Map<Object, DynamicObject> users = BusinessDataServiceHelper.loadFromCache("bos_user",
            new QFilter[] {new QFilter("id", "in", userIds)});
        for (DynamicObject user : users.values()) {
            Map<String, Object> info = new HashMap<>();
            info.put("id", user.getPkValue());
            info.put("name", user.getString("name"));
            infos.add(info);
        }
        return infos;
    }
}
