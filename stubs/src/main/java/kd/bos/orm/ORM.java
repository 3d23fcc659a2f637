// 平台替身：ORM：发放主键，并把各实体的数据包存于内存（保存、按主键读、按 QFilter 读与查询、删除）；实体定义给了 table 的，读数据库表的行。
package kd.bos.orm;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public final class ORM {

    private static final Log log = LogFactory.getLog(ORM.class);
    private static final ORM INSTANCE = new ORM();

    /** 平台元数据对象表：每个实体定义一行，id 与 number 为实体编码，name 为显示名 */
    private static final String ENTITY_OBJECT = "bos_entityobject";

    /** 主键：自 2015-01-01 起的毫秒数左移 20 位后递增，进程内唯一且随时间增大 */
    private static final AtomicLong SEQ = new AtomicLong((System.currentTimeMillis() - 1420070400000L) << 20);

    /** 实体编码（小写）-> 主键 -> 存着的数据包 */
    private final Map<String, Map<Object, DynamicObject>> tables = new ConcurrentHashMap<>();

    private ORM() {
    }

    public static ORM create() {
        return INSTANCE;
    }

    public long genLongId(String entityName) {
        return SEQ.incrementAndGet();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(entityName);
        }
        return ids;
    }

    public IDataEntityType getDataEntityType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    // ---------- 存储 ----------

    private Map<Object, DynamicObject> table(String entityName) {
        String key = entityName.toLowerCase(Locale.ROOT);
        Map<Object, DynamicObject> t = tables.get(key);
        if (t == null) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(key);
            synchronized (tables) {
                t = tables.get(key);
                if (t == null) {
                    t = new LinkedHashMap<>();
                    tables.put(key, t);
                    seed(type, t);
                }
            }
        }
        return t;
    }

    /** 初始数据：实体定义的 rows；bos_entityobject 由各实体定义生成 */
    private void seed(MainEntityType type, Map<Object, DynamicObject> t) {
        JSONArray rows = EntityMetadataCache.definition(type.getName()).getJSONArray("rows");
        List<DynamicObject> objs = new ArrayList<>();
        if (rows != null) {
            for (Object row : rows) {
                DynamicObject obj = new DynamicObject(type);
                fill(obj, (JSONObject) row);
                objs.add(obj);
            }
        }
        if (ENTITY_OBJECT.equals(type.getName())) {
            for (String number : EntityMetadataCache.getEntityNumbers()) {
                JSONObject def = EntityMetadataCache.definition(number);
                DynamicObject obj = new DynamicObject(type, number);
                obj.set("number", number);
                obj.set("name", new LocaleString(def.getString("name") == null ? number : def.getString("name")));
                objs.add(obj);
            }
        }
        for (DynamicObject obj : objs) {
            assignIds(obj);
            t.put(obj.getPkValue(), obj.copy(false, false));
        }
    }

    private static void fill(DynamicObject obj, JSONObject values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            DynamicProperty p = obj.getDataEntityType().findProperty(e.getKey());
            if (p instanceof DynamicCollectionProperty && e.getValue() instanceof JSONArray) {
                DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(p);
                for (Object row : (JSONArray) e.getValue()) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else {
                obj.set(e.getKey(), e.getValue());
            }
        }
    }

    private MainEntityType rootType(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        if (!(type instanceof MainEntityType) || type.getPrimaryKey() == null) {
            throw new KDException(new ErrorCode("ORM", "不能保存此数据包：" + type.getName()));
        }
        return (MainEntityType) type;
    }

    private Object key(DynamicObjectType type, Object pk) {
        try {
            return type.getPrimaryKey().convert(pk);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** 空主键（本包与各级行）发放新主键 */
    private void assignIds(DynamicObject obj) {
        DynamicProperty pk = obj.getDataEntityType().getPrimaryKey();
        if (pk != null && DynamicObject.isEmptyId(obj.getPkValue())) {
            long id = genLongId(obj.getDataEntityType().getName());
            obj.set(pk, pk.getPropertyType() == String.class ? String.valueOf(id) : id);
        }
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                for (DynamicObject row : (DynamicObjectCollection) obj.get(p)) {
                    assignIds(row);
                }
            }
        }
    }

    /** 保存（有则改、无则增），空主键先发放；返回所保存的数据包（已带主键） */
    public DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            if (obj == null) {
                continue;
            }
            MainEntityType type = rootType(obj);
            assignIds(obj);
            Map<Object, DynamicObject> t = table(type.getName());
            synchronized (t) {
                // The platform ORM writes saved data to the database. This stub keeps a copy only
                // in the in-memory map, so the data lasts only while the process runs.
                t.put(key(type, obj.getPkValue()), obj.copy(false, false));
            }
            obj.getDataEntityState().clean(true);
        }
        return objs;
    }

    /** 只改已存在的数据包，返回改了几个 */
    public int update(DynamicObject[] objs) {
        int n = 0;
        for (DynamicObject obj : objs) {
            if (obj == null) {
                continue;
            }
            MainEntityType type = rootType(obj);
            Map<Object, DynamicObject> t = table(type.getName());
            Object k = key(type, obj.getPkValue());
            synchronized (t) {
                if (k == null || !t.containsKey(k)) {
                    log.info("update skipped, not stored: " + type.getName() + " " + obj.getPkValue());
                    continue;
                }
                assignIds(obj);
                t.put(k, obj.copy(false, false));
            }
            obj.getDataEntityState().clean(true);
            n++;
        }
        return n;
    }

    private static DynamicObject out(DynamicObject stored) {
        DynamicObject obj = stored.copy(false, false);
        obj.getDataEntityState().clean(true);
        return obj;
    }

    /** 按主键读，没有则 null */
    public DynamicObject loadSingle(Object pk, String entityName) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        Map<Object, DynamicObject> t = table(entityName);
        Object k = key(type, pk);
        synchronized (t) {
            DynamicObject stored = k == null ? null : t.get(k);
            return stored == null ? null : out(stored);
        }
    }

    private List<DynamicObject> snapshot(String entityName) {
        String sqlTable = EntityMetadataCache.definition(entityName).getString("table");
        if (sqlTable != null) {
            return tableRows(EntityMetadataCache.getDataEntityType(entityName), sqlTable);
        }
        Map<Object, DynamicObject> t = table(entityName);
        List<DynamicObject> list = new ArrayList<>();
        synchronized (t) {
            for (DynamicObject stored : t.values()) {
                list.add(out(stored));
            }
        }
        return list;
    }

    /** 实体定义给了 table 的（只读）：数据即该数据库表的行，列 f+字段名 对应字段 */
    private static List<DynamicObject> tableRows(MainEntityType type, String sqlTable) {
        return DB.query(DBRoute.base, "select * from " + sqlTable, rs -> {
            List<DynamicObject> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                DynamicObject obj = new DynamicObject(type);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    DynamicProperty p = type.findProperty(md.getColumnLabel(i).toLowerCase(Locale.ROOT).substring(1));
                    if (p != null && !(p instanceof DynamicCollectionProperty)) {
                        obj.set(p, rs.getObject(i));
                    }
                }
                obj.getDataEntityState().clean(true);
                rows.add(obj);
            }
            return rows;
        });
    }

    /** 按条件读整个数据包，按保存的先后 */
    public DynamicObject[] load(String entityName, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject obj : snapshot(entityName)) {
            if (QFilter.testAll(filters, obj, new HashMap<>())) {
                list.add(obj);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /** 检查选择的字段都存在（"a, b.c, d as e"） */
    public void checkSelectFields(String entityName, String selectFields) {
        if (selectFields == null || selectFields.trim().isEmpty()) {
            return;
        }
        DynamicObject probe = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        for (String[] col : parseSelect(selectFields)) {
            QFilter.resolve(probe, col[0], new HashMap<>());
        }
    }

    private static List<String[]> parseSelect(String selectFields) {
        List<String[]> cols = new ArrayList<>();
        for (String part : selectFields.split(",")) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] words = s.split("\\s+");
            if (words.length == 3 && "as".equalsIgnoreCase(words[1])) {
                cols.add(new String[] {words[0], words[2]});
            } else if (words.length == 2) {
                cols.add(new String[] {words[0], words[1]});
            } else {
                cols.add(new String[] {s, s});
            }
        }
        return cols;
    }

    /**
     * 查询成平铺的行：每列为一个选择的字段（列名为其别名或原样的路径），引用字段给主键、多语言文本给当前语言的文本；
     * 选了分录字段时按分录行展开（没有行的给一行空值）。条件在展开后的每一行上求值。
     */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String[]> cols = parseSelect(selectFields);
        DynamicObjectType rowType = new DynamicObjectType(type.getName());
        List<String> prefixes = new ArrayList<>();
        for (String[] col : cols) {
            rowType.registerProperty(new DynamicProperty(col[1], null, null));
            for (String prefix : QFilter.collectionPrefixes(type, col[0])) {
                if (!prefixes.contains(prefix)) {
                    prefixes.add(prefix);
                }
            }
        }
        prefixes.sort((a, b) -> a.split("\\.").length - b.split("\\.").length);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject obj : snapshot(entityName)) {
            for (Map<String, DynamicObject> binding : expand(obj, prefixes)) {
                if (!QFilter.testAll(filters, obj, binding)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] col : cols) {
                    Object v = QFilter.resolve(obj, col[0], binding).get(0);
                    if (v instanceof LocaleString) {
                        v = ((LocaleString) v).getLocaleValue();
                    }
                    row.set(col[1], v);
                }
                row.getDataEntityState().clean(true);
                result.add(row);
            }
        }
        return result;
    }

    private static List<Map<String, DynamicObject>> expand(DynamicObject obj, List<String> prefixes) {
        List<Map<String, DynamicObject>> bindings = new ArrayList<>();
        bindings.add(new HashMap<>());
        for (String prefix : prefixes) {
            int dot = prefix.lastIndexOf('.');
            String parentPath = dot < 0 ? null : prefix.substring(0, dot);
            String name = dot < 0 ? prefix : prefix.substring(dot + 1);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> b : bindings) {
                DynamicObject parent = parentPath == null ? obj : b.get(parentPath);
                DynamicObjectCollection rows = parent == null ? null : parent.getDynamicObjectCollection(name);
                if (rows == null || rows.isEmpty()) {
                    Map<String, DynamicObject> nb = new HashMap<>(b);
                    nb.put(prefix, null);
                    next.add(nb);
                } else {
                    for (DynamicObject r : rows) {
                        Map<String, DynamicObject> nb = new HashMap<>(b);
                        nb.put(prefix, r);
                        next.add(nb);
                    }
                }
            }
            bindings = next;
        }
        return bindings;
    }

    /** 删除满足条件的数据包，返回删了几个 */
    public int delete(String entityName, QFilter[] filters) {
        List<Object> keys = new ArrayList<>();
        for (DynamicObject obj : load(entityName, filters)) {
            keys.add(obj.getPkValue());
        }
        Map<Object, DynamicObject> t = table(entityName);
        int n = 0;
        synchronized (t) {
            for (Object k : keys) {
                if (t.remove(k) != null) {
                    n++;
                }
            }
        }
        return n;
    }
}
