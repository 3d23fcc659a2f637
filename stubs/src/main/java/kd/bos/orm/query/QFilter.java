// 平台替身：查询条件（属性 比较符 值，可 and/or 串接），对数据包逐个求值；属性可写 引用.字段、分录.字段。
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** 串接在本条件后的条件（本条件对象被改动并返回） */
    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public List<QFilterNest> getNests() {
        return Collections.unmodifiableList(nests);
    }

    /** 串接的一项：and / or 与条件 */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    // ---------- 求值 ----------

    /** 数组里各条件都成立（null 项略过） */
    public static boolean testAll(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> bindings) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj, bindings)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject obj) {
        return test(obj, Collections.emptyMap());
    }

    /**
     * bindings：分录路径（小写，如 entryentity、entryentity.subentryentity）-> 当前行；
     * 未绑定的分录按“有一行满足即成立”求值。and 先于 or。
     */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> bindings) {
        boolean any = false;
        boolean group = testSelf(obj, bindings);
        for (QFilterNest n : nests) {
            if ("or".equals(n.op)) {
                any = any || group;
                group = n.filter.test(obj, bindings);
            } else {
                group = group && n.filter.test(obj, bindings);
            }
        }
        return any || group;
    }

    private boolean testSelf(DynamicObject obj, Map<String, DynamicObject> bindings) {
        List<Object> values = resolve(obj, property, bindings);
        for (Object v : values) {
            if (match(normalize(v))) {
                return true;
            }
        }
        return false;
    }

    private boolean match(Object v) {
        switch (cp) {
            case "is null":
                return isNull(v);
            case "is not null":
                return !isNull(v);
            case "=":
            case "==":
                return eq(v, value);
            case "!=":
            case "<>":
                return v != null && value != null && !eq(v, value);
            case ">":
                return order(v, value, c -> c > 0);
            case ">=":
                return order(v, value, c -> c >= 0);
            case "<":
                return order(v, value, c -> c < 0);
            case "<=":
                return order(v, value, c -> c <= 0);
            case "in":
                return in(v);
            case "not in":
                return v != null && !in(v);
            case "like":
            case "ftlike":
                return like(v);
            case "not like":
                return v != null && !like(v);
            default:
                throw new KDException(new ErrorCode("QFilter", "不支持的比较符：" + cp));
        }
    }

    private boolean in(Object v) {
        for (Object item : items(value)) {
            if (eq(v, item)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> items(Object value) {
        List<Object> list = new ArrayList<>();
        if (value == null) {
            return list;
        }
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private boolean like(Object v) {
        if (v == null || value == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : value.toString().toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(v.toString()).matches();
    }

    private static boolean isNull(Object v) {
        return v == null || (v instanceof String && ((String) v).trim().isEmpty());
    }

    private static Object normalize(Object v) {
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean eq(Object a, Object b) {
        return order(a, b, c -> c == 0);
    }

    private static boolean order(Object a, Object b, java.util.function.IntPredicate test) {
        Integer c = compare(a, normalize(b));
        return c != null && test.test(c);
    }

    /** 数与数按数值比，日期按时刻比，其余按文本比；有 null 或无从比较时为 null */
    private static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Date || b instanceof Date) {
            Long x = millis(a);
            Long y = millis(b);
            if (x != null && y != null) {
                return Long.compare(x, y);
            }
        }
        if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            return null;
        }
        return a.toString().compareTo(b.toString());
    }

    private static Long millis(Object v) {
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        BigDecimal n = number(v);
        return n == null ? null : n.longValue();
    }

    // ---------- 属性路径 ----------

    /**
     * 在数据包上取路径的值：引用属性后可接所引用实体的字段（只到 id 时不读引用），集合属性后可接行的字段；
     * 引用属性本身取其主键。分录没有行、引用为空时给 null。结果可有多个（未绑定的分录各行）。
     */
    public static List<Object> resolve(DynamicObject obj, String path, Map<String, DynamicObject> bindings) {
        List<Object> out = new ArrayList<>();
        walk(obj, path.trim().split("\\."), 0, "", bindings, out);
        return out;
    }

    private static void walk(DynamicObject cur, String[] segs, int i, String prefix,
            Map<String, DynamicObject> bindings, List<Object> out) {
        if (cur == null) {
            out.add(null);
            return;
        }
        DynamicObjectType type = cur.getDataEntityType();
        DynamicProperty p = type.findProperty(segs[i]);
        if (p == null) {
            throw new KDException(new ErrorCode("QFilter",
                    "实体类型 " + type.getName() + " 中不存在属性 " + String.join(".", segs)));
        }
        String here = (prefix.isEmpty() ? "" : prefix + ".") + p.getName().toLowerCase(Locale.ROOT);
        boolean last = i == segs.length - 1;
        if (p instanceof DynamicCollectionProperty) {
            if (last) {
                out.add(cur.get(p));
            } else if (bindings.containsKey(here)) {
                walk(bindings.get(here), segs, i + 1, here, bindings, out);
            } else {
                DynamicObjectCollection rows = (DynamicObjectCollection) cur.get(p);
                if (rows.isEmpty()) {
                    out.add(null);
                }
                for (DynamicObject row : rows) {
                    walk(row, segs, i + 1, here, bindings, out);
                }
            }
        } else if (p instanceof DynamicComplexProperty) {
            Object id = cur.get(((DynamicComplexProperty) p).getIdProperty());
            if (last || (i + 1 == segs.length - 1 && "id".equalsIgnoreCase(segs[i + 1]))) {
                out.add(DynamicObject.isEmptyId(id) ? null : id);
            } else {
                walk((DynamicObject) cur.get(p), segs, i + 1, here, bindings, out);
            }
        } else if (!last) {
            throw new KDException(new ErrorCode("QFilter", "属性 " + p.getName() + " 之后不能再接 " + segs[i + 1]));
        } else {
            Object v = cur.get(p);
            out.add(p.getRefOf() != null && DynamicObject.isEmptyId(v) ? null : v);
        }
    }

    /** 路径上的集合属性（小写路径，由浅到深），用于把查询结果按分录行展开 */
    public static List<String> collectionPrefixes(DynamicObjectType type, String path) {
        List<String> prefixes = new ArrayList<>();
        String[] segs = path.trim().split("\\.");
        String prefix = "";
        DynamicObjectType cur = type;
        for (int i = 0; i < segs.length - 1 && cur != null; i++) {
            DynamicProperty p = cur.findProperty(segs[i]);
            if (p == null) {
                return prefixes;
            }
            prefix = (prefix.isEmpty() ? "" : prefix + ".") + p.getName().toLowerCase(Locale.ROOT);
            if (p instanceof DynamicCollectionProperty) {
                prefixes.add(prefix);
                cur = ((DynamicCollectionProperty) p).getItemType();
            } else if (p instanceof DynamicComplexProperty) {
                cur = ((DynamicComplexProperty) p).getComplexType();
            } else {
                cur = null;
            }
        }
        return prefixes;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (!cp.endsWith("null")) {
            sb.append(' ').append(value instanceof Collection || value == null || !value.getClass().isArray()
                    ? value : items(value));
        }
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.op.toUpperCase(Locale.ROOT)).append(" (").append(n.filter).append(')');
        }
        return sb.toString();
    }
}
