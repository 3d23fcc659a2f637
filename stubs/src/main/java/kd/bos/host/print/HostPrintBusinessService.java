// 平台替身：打印业务服务（模板设计器）：领域模型取自实体定义；在内存里记下模板资源文件，按这些应答；公式只查括号与引号是否成对。
package kd.bos.host.print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class HostPrintBusinessService {

    private final Map<Long, Map<String, Object>> files = new ConcurrentHashMap<>();
    private final AtomicLong fileIds = new AtomicLong();

    /** 全部实体：[{number, name}] */
    public String getDomainModel() {
        JSONArray all = new JSONArray();
        for (String number : EntityMetadataCache.getEntityNumbers()) {
            all.add(entity(EntityMetadataCache.getDataEntityType(number)));
        }
        return all.toJSONString();
    }

    /** 业务类型（实体编码）的领域模型：{number, name, fields: [字段名]} */
    public String getDomainModel(String bizType) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(bizType);
        JSONObject model = entity(type);
        List<String> fields = new ArrayList<>();
        for (DynamicProperty p : type.getProperties()) {
            fields.add(p.getName());
        }
        model.put("fields", fields);
        return model.toJSONString();
    }

    private static JSONObject entity(MainEntityType type) {
        JSONObject e = new JSONObject(true);
        e.put("number", type.getName());
        e.put("name", type.getDisplayName().getLocaleValue());
        return e;
    }

    /** 记下模板资源文件（url、printtplid、fileName，可有 powerscope、data），返回资源 id */
    public long saveFile(Map<String, Object> param) {
        long id = fileIds.incrementAndGet();
        files.put(id, new HashMap<>(param));
        return id;
    }

    /** 资源文件信息；没有时为空 */
    public Map<String, Object> getFileInfo(Long id) {
        Map<String, Object> info = files.get(id);
        return info == null ? new HashMap<>() : new HashMap<>(info);
    }

    /** 逐条查公式（字符串，或含 formula 的对象）：success 为全部通过，errors 列出 index、formula、message */
    public Map<String, Object> validatePrintFormula(List<Object> formulaData, String dataSource, String tplVersion) {
        List<Map<String, Object>> errors = new ArrayList<>();
        for (int i = 0; i < formulaData.size(); i++) {
            Object item = formulaData.get(i);
            Object f = item instanceof Map ? ((Map<?, ?>) item).get("formula") : item;
            String formula = f == null ? "" : f.toString();
            String message = check(formula);
            if (message != null) {
                Map<String, Object> e = new HashMap<>();
                e.put("index", i);
                e.put("formula", formula);
                e.put("message", message);
                errors.add(e);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", errors.isEmpty());
        result.put("errors", errors);
        return result;
    }

    private static String check(String formula) {
        if (formula.trim().isEmpty()) {
            return "公式为空";
        }
        StringBuilder open = new StringBuilder();
        char quote = 0;
        for (char c : formula.toCharArray()) {
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if ("([{".indexOf(c) >= 0) {
                open.append(c);
            } else if (")]}".indexOf(c) >= 0) {
                int n = open.length();
                if (n == 0 || "([{".indexOf(open.charAt(n - 1)) != ")]}".indexOf(c)) {
                    return "括号不成对";
                }
                open.setLength(n - 1);
            }
        }
        return quote != 0 ? "引号不成对" : open.length() > 0 ? "括号不成对" : null;
    }
}
