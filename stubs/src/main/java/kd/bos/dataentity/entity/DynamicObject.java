// 平台替身：数据包：按实体类型存属性值；引用属性按主键从存储读出，集合属性为分录行；取值时按类型转换。
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DynamicObject implements JSONAware {

    private final DynamicObjectType type;
    private final Object[] values;
    private Object parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this(type, null);
    }

    public DynamicObject(DynamicObjectType type, Object pkValue) {
        this.type = type;
        List<DynamicProperty> props = type.getProperties();
        this.values = new Object[props.size()];
        for (DynamicProperty p : props) {
            values[p.getOrdinal()] = p.newValue();
        }
        if (pkValue != null && type.getPrimaryKey() != null) {
            values[type.getPrimaryKey().getOrdinal()] = type.getPrimaryKey().convert(pkValue);
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        return pk == null ? null : values[pk.getOrdinal()];
    }

    private DynamicProperty prop(String name) {
        DynamicProperty p = type.findProperty(name);
        if (p == null) {
            throw new KDException(new ErrorCode("ORMDesignException",
                    "实体类型 " + type.getName() + " 中不存在名为 " + name + " 的属性"));
        }
        return p;
    }

    private DynamicProperty own(IDataEntityProperty p) {
        if (p instanceof DynamicProperty && ((DynamicProperty) p).getParent() == type) {
            return (DynamicProperty) p;
        }
        return prop(p.getName());
    }

    public Object get(String name) {
        return get(prop(name));
    }

    public Object get(int index) {
        return get(type.getProperties().get(index));
    }

    public Object get(IDataEntityProperty property) {
        DynamicProperty p = own(property);
        int i = p.getOrdinal();
        if (p instanceof DynamicCollectionProperty) {
            if (values[i] == null) {
                values[i] = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this);
            }
        } else if (p instanceof DynamicComplexProperty && values[i] == null) {
            DynamicComplexProperty cp = (DynamicComplexProperty) p;
            Object id = values[cp.getIdProperty().getOrdinal()];
            if (!isEmptyId(id)) {
                values[i] = cp.loadReference(id);
            }
        }
        return values[i];
    }

    public void set(String name, Object value) {
        set(prop(name), value);
    }

    public void set(IDataEntityProperty property, Object value) {
        DynamicProperty p = own(property);
        int i = p.getOrdinal();
        if (p instanceof DynamicComplexProperty) {
            DynamicComplexProperty cp = (DynamicComplexProperty) p;
            DynamicProperty idProp = cp.getIdProperty();
            if (value instanceof DynamicObject) {
                values[i] = value;
                values[idProp.getOrdinal()] = idProp.convert(((DynamicObject) value).getPkValue());
            } else {
                values[i] = null;
                values[idProp.getOrdinal()] = idProp.convert(value);
            }
        } else if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this);
            if (value != null) {
                rows.addAll((List<DynamicObject>) value);
            }
            values[i] = rows;
        } else {
            values[i] = p.convert(value);
            DynamicComplexProperty ref = p.getRefOf();
            if (ref != null) {
                Object cached = values[ref.getOrdinal()];
                if (cached != null && !sameId(((DynamicObject) cached).getPkValue(), values[i])) {
                    values[ref.getOrdinal()] = null;
                }
            }
        }
        state.changed();
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v.toString();
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null ? 0 : toDecimal(v).intValue();
    }

    public long getLong(String name) {
        Object v = get(name);
        return v == null ? 0L : toDecimal(v).longValue();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        return new Date(toDecimal(v).longValue());
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    private static BigDecimal toDecimal(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    /** 引用主键为空：null、0、空串 */
    public static boolean isEmptyId(Object id) {
        if (id == null) {
            return true;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue() == 0L;
        }
        String s = id.toString().trim();
        return s.isEmpty() || "0".equals(s);
    }

    private static boolean sameId(Object a, Object b) {
        return a != null && b != null && a.toString().equals(b.toString());
    }

    /**
     * 深拷贝：分录行一并拷贝，引用属性拷贝主键（keepReferences 时也共用已读出的引用数据包）；
     * clearPk 时本包与各分录行的主键清为初值。
     */
    public DynamicObject copy(boolean clearPk, boolean keepReferences) {
        DynamicObject c = new DynamicObject(type);
        for (DynamicProperty p : type.getProperties()) {
            int i = p.getOrdinal();
            Object v = values[i];
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), c);
                if (v != null) {
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        rows.add(row.copy(clearPk, keepReferences));
                    }
                }
                c.values[i] = rows;
            } else if (p instanceof DynamicComplexProperty) {
                c.values[i] = keepReferences ? v : null;
            } else if (v instanceof LocaleString) {
                c.values[i] = ((LocaleString) v).copy();
            } else if (v instanceof Date) {
                c.values[i] = new Date(((Date) v).getTime());
            } else {
                c.values[i] = v;
            }
        }
        if (clearPk && type.getPrimaryKey() != null) {
            c.values[type.getPrimaryKey().getOrdinal()] = type.getPrimaryKey().newValue();
        }
        return c;
    }

    /** 属性名 -> 值（引用只给已读出的数据包与主键，集合给各行） */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (DynamicProperty p : type.getProperties()) {
            Object v = values[p.getOrdinal()];
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.toMap());
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).toMap();
            }
            if (v != null || !(p instanceof DynamicComplexProperty)) {
                map.put(p.getName(), v);
            }
        }
        return map;
    }

    @Override
    public String toJSONString() {
        return JSON.toJSONString(toMap());
    }

    @Override
    public String toString() {
        return type.getName() + "[" + getPkValue() + "]";
    }
}
