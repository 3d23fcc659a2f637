// 平台替身：动态属性：名称、值类型、缺省值、在类型中的序号；赋值时把值换成本属性的类型。
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final Class<?> propertyType;
    private final Object defValue;
    /** 若本属性是某个引用属性的 "<名>_id"，指向那个引用属性 */
    private DynamicComplexProperty refOf;
    int ordinal = -1;
    DynamicObjectType parent;

    public DynamicProperty(String name, Class<?> propertyType, Object defValue) {
        this.name = name;
        this.propertyType = propertyType;
        this.defValue = defValue == null ? null : convert(defValue);
    }

    @Override
    public String getName() {
        return name;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public Object getDefValue() {
        return defValue;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public DynamicComplexProperty getRefOf() {
        return refOf;
    }

    void setRefOf(DynamicComplexProperty refOf) {
        this.refOf = refOf;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(this);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(this, value);
    }

    /** 新数据包里本属性的初值 */
    public Object newValue() {
        if (defValue != null) {
            return defValue instanceof LocaleString ? ((LocaleString) defValue).copy()
                    : defValue instanceof Date ? new Date(((Date) defValue).getTime()) : defValue;
        }
        return emptyValue();
    }

    private Object emptyValue() {
        if (propertyType == String.class) {
            return "";
        } else if (propertyType == LocaleString.class) {
            return new LocaleString();
        } else if (propertyType == Integer.class) {
            return 0;
        } else if (propertyType == Long.class) {
            return 0L;
        } else if (propertyType == BigDecimal.class) {
            return BigDecimal.ZERO;
        } else if (propertyType == Boolean.class) {
            return Boolean.FALSE;
        }
        return null;
    }

    /** 把赋来的值换成本属性的类型 */
    public Object convert(Object v) {
        if (v == null) {
            return emptyValue();
        }
        if (propertyType == null || propertyType.isInstance(v)) {
            return v;
        }
        if (propertyType == String.class) {
            return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v.toString();
        } else if (propertyType == LocaleString.class) {
            if (v instanceof Map) {
                LocaleString ls = new LocaleString();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    ls.setItem(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
                }
                return ls;
            }
            return new LocaleString(v.toString());
        } else if (propertyType == Integer.class) {
            BigDecimal d = toDecimal(v);
            return d == null ? 0 : d.intValue();
        } else if (propertyType == Long.class) {
            BigDecimal d = toDecimal(v);
            return d == null ? 0L : d.longValue();
        } else if (propertyType == BigDecimal.class) {
            BigDecimal d = toDecimal(v);
            return d == null ? BigDecimal.ZERO : d;
        } else if (propertyType == Boolean.class) {
            if (v instanceof Number) {
                return ((Number) v).intValue() != 0;
            }
            String s = v.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        } else if (propertyType == Date.class) {
            return toDate(v);
        }
        throw new IllegalArgumentException("can't set " + v.getClass().getName() + " to " + name);
    }

    private BigDecimal toDecimal(Object v) {
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        String s = String.valueOf(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number for " + name + ": " + s, e);
        }
    }

    private Date toDate(Object v) {
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        if (s.matches("-?\\d{9,}")) {
            return new Date(Long.parseLong(s));
        }
        for (String p : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(p).parse(s);
            } catch (ParseException e) {
                // 试下一个格式
            }
        }
        throw new IllegalArgumentException("not a date for " + name + ": " + s);
    }

    @Override
    public String toString() {
        return name;
    }
}
