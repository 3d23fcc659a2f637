// 平台替身：元数据对象的 JSON 反序列化：按 "_Type_" 指明的类型（缺省为表单配置）还原对象。
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public final class ControlTypes {

    private static final Map<String, Class<?>> TYPES = new HashMap<>();

    static {
        TYPES.put("FormConfig", FormConfig.class);
    }

    private ControlTypes() {
    }

    public static Object fromJsonStringToObj(String json) {
        JSONObject obj = JSON.parseObject(json);
        String typeName = obj.getString("_Type_");
        Class<?> type = typeName == null ? FormConfig.class : TYPES.get(typeName);
        if (type == null) {
            throw new KDException(new ErrorCode("ControlTypes", "未知的元数据类型：" + typeName));
        }
        return obj.toJavaObject(type);
    }
}
