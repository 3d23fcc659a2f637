// 平台替身：实体类型缓存：按编码读 classpath 下 entities/<编码>.json 的实体定义，造出实体类型。
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 实体定义（JSON）：
 * <pre>
 * { "number": "bd_attachment", "kind": "bill|basedata|form|entity", "name": "显示名", "app": "应用",
 *   "pkType": "long|string", "billNo": "billno", "numberProperty": "number", "nameProperty": "name", "mainOrg": "org",
 *   "fields": { "字段": "类型" 或 {"type": "类型", "entity": "所引用实体", "default": 缺省值, "name": "显示名"} },
 *   "entries": { "分录": { "name": "显示名", "fields": {...}, "entries": {子分录...} } },
 *   "rows": [ 初始数据，属性名 -> 值 ], "table": "数据库表（有则数据只读地取自该表，列 f+字段名）" }
 * </pre>
 * 类型：text, localetext, integer, long, decimal, boolean, datetime, combo, basedata, mulbasedata, attachment。
 * kind 为 form 的实体（动态表单）无主键；其余主键为 id（long，或 pkType 为 string）。分录行主键为 id，
 * 多选基础资料与附件字段的行主键为 pkid，引用为 fbasedataid / fbasedataid_id。
 */
public final class EntityMetadataCache {

    private static final Log log = LogFactory.getLog(EntityMetadataCache.class);
    private static final String DIR = "entities/";

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> DEFINITIONS = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        if (number == null) {
            throw notFound(null);
        }
        String key = number.toLowerCase(Locale.ROOT);
        MainEntityType type = TYPES.get(key);
        if (type == null) {
            type = build(key, definition(key));
            MainEntityType prev = TYPES.putIfAbsent(key, type);
            if (prev != null) {
                type = prev;
            }
        }
        return type;
    }

    /** 有无此实体的定义 */
    public static boolean isDefined(String number) {
        return number != null && findDefinition(number.toLowerCase(Locale.ROOT)) != null;
    }

    /** 实体定义原文（含 rows 等），没有则抛异常 */
    public static JSONObject definition(String number) {
        JSONObject def = number == null ? null : findDefinition(number.toLowerCase(Locale.ROOT));
        if (def == null) {
            throw notFound(number);
        }
        return def;
    }

    /** classpath 下所有实体定义的编码 */
    public static List<String> getEntityNumbers() {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> dirs = loader().getResources(DIR);
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles();
                    for (File f : files == null ? new File[0] : files) {
                        addName(names, f.getName());
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection conn = (JarURLConnection) url.openConnection();
                    try (JarFile jar = conn.getJarFile()) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            String n = entries.nextElement().getName();
                            if (n.startsWith(DIR) && n.indexOf('/', DIR.length()) < 0) {
                                addName(names, n.substring(DIR.length()));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("list entity definitions failed", e);
        }
        return new ArrayList<>(names);
    }

    private static void addName(TreeSet<String> names, String fileName) {
        if (fileName.endsWith(".json")) {
            names.add(fileName.substring(0, fileName.length() - 5));
        }
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl == null ? EntityMetadataCache.class.getClassLoader() : cl;
    }

    private static JSONObject findDefinition(String key) {
        JSONObject def = DEFINITIONS.get(key);
        if (def != null) {
            return def;
        }
        try (InputStream in = loader().getResourceAsStream(DIR + key + ".json")) {
            if (in == null) {
                return null;
            }
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            def = JSON.parseObject(text, Feature.OrderedField);
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("EntityDefinition", "读实体定义失败：" + key));
        }
        DEFINITIONS.put(key, def);
        return def;
    }

    private static KDException notFound(String number) {
        return new KDException(new ErrorCode("EntityNotFound", "实体不存在：" + number));
    }

    private static MainEntityType build(String number, JSONObject def) {
        String kind = def.getString("kind");
        MainEntityType type;
        if ("bill".equals(kind)) {
            BillEntityType bill = new BillEntityType(number);
            bill.setBillNo(def.getString("billNo"));
            type = bill;
        } else if ("basedata".equals(kind)) {
            BasedataEntityType bd = new BasedataEntityType(number);
            bd.setNumberProperty(def.getString("numberProperty"));
            bd.setNameProperty(def.getString("nameProperty"));
            type = bd;
        } else {
            type = new MainEntityType(number);
        }
        type.setDisplayName(new LocaleString(def.getString("name") == null ? number : def.getString("name")));
        type.setAppId(def.getString("app"));
        type.setMainOrg(def.getString("mainOrg"));
        if (!"form".equals(kind)) {
            type.setPrimaryKey(new DynamicProperty("id", "string".equals(def.getString("pkType")) ? String.class : Long.class, null));
        }
        addFields(type, def.getJSONObject("fields"));
        addEntries(type, def.getJSONObject("entries"));
        return type;
    }

    private static void addEntries(EntityType parent, JSONObject entries) {
        if (entries == null) {
            return;
        }
        for (Map.Entry<String, Object> e : entries.entrySet()) {
            JSONObject def = (JSONObject) e.getValue();
            EntryType entry = parent instanceof EntryType ? new SubEntryType(e.getKey()) : new EntryType(e.getKey());
            entry.setParent(parent);
            entry.setDisplayName(new LocaleString(def.getString("name") == null ? e.getKey() : def.getString("name")));
            entry.setPrimaryKey(new DynamicProperty("id", Long.class, null));
            addFields(entry, def.getJSONObject("fields"));
            addEntries(entry, def.getJSONObject("entries"));
            parent.registerProperty(new DynamicCollectionProperty(e.getKey(), entry));
        }
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            String name = e.getKey();
            JSONObject spec = e.getValue() instanceof JSONObject ? (JSONObject) e.getValue() : new JSONObject();
            String kind = e.getValue() instanceof String ? (String) e.getValue() : spec.getString("type");
            Object def = spec.get("default");
            DynamicProperty prop;
            switch (kind == null ? "" : kind) {
                case "text":
                    prop = new DynamicProperty(name, String.class, def);
                    break;
                case "localetext":
                    prop = new DynamicProperty(name, LocaleString.class, def);
                    break;
                case "integer":
                    prop = new IntegerProp(name, def);
                    break;
                case "long":
                    prop = new DynamicProperty(name, Long.class, def);
                    break;
                case "decimal":
                    prop = new DynamicProperty(name, BigDecimal.class, def);
                    break;
                case "boolean":
                    prop = new DynamicProperty(name, Boolean.class, def);
                    break;
                case "datetime":
                    prop = new DynamicProperty(name, Date.class, def);
                    break;
                case "combo":
                    prop = new ComboProp(name, def);
                    break;
                case "basedata": {
                    DynamicComplexProperty ref = new DynamicComplexProperty(name, spec.getString("entity"), idType(spec.getString("entity")));
                    type.registerProperty(ref);
                    type.registerProperty(ref.getIdProperty());
                    continue;
                }
                case "mulbasedata":
                    prop = new MulBasedataProp(name, rowType(name, spec.getString("entity")));
                    break;
                case "attachment":
                    prop = new AttachmentProp(name, rowType(name, "bd_attachment"));
                    break;
                default:
                    throw new KDException(new ErrorCode("EntityDefinition",
                            "字段类型不明：" + type.getName() + "." + name + " : " + kind));
            }
            type.registerProperty(prop);
        }
    }

    /** 多选基础资料的行类型：pkid、fbasedataid、fbasedataid_id */
    private static DynamicObjectType rowType(String fieldName, String refEntity) {
        DynamicObjectType row = new DynamicObjectType(fieldName);
        row.setPrimaryKey(new DynamicProperty("pkid", Long.class, null));
        DynamicComplexProperty ref = new DynamicComplexProperty(MulBasedataProp.REF_PROP, refEntity, idType(refEntity));
        row.registerProperty(ref);
        row.registerProperty(ref.getIdProperty());
        return row;
    }

    private static Class<?> idType(String refEntity) {
        return "string".equals(definition(refEntity).getString("pkType")) ? String.class : Long.class;
    }
}
