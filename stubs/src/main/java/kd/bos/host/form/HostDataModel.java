// 平台替身：页面的数据模型：持有一个数据包；赋值时换成字段的类型，值有改动才通知页面的插件（值已更新）。
package kd.bos.host.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class HostDataModel implements IDataModel {

    private static final String REF_ID = MulBasedataProp.REF_PROP + "_id";

    private final HostFormView view;
    private final MainEntityType type;
    private DynamicObject dataEntity;

    HostDataModel(HostFormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(property(key));
    }

    @Override
    public void setValue(String key, Object value) {
        DynamicProperty prop = property(key);
        Object oldValue = dataEntity.get(prop);
        if (prop instanceof MulBasedataProp) {
            List<DynamicObject> rows = toRows((MulBasedataProp) prop, value);
            if (sameIds(ids((Collection<?>) oldValue), ids(rows))) {
                return;
            }
            dataEntity.set(prop, rows);
        } else {
            Object newValue = prop.convert(value);
            if (same(oldValue, newValue)) {
                return;
            }
            dataEntity.set(prop, value);
        }
        view.valueChanged(prop, oldValue, dataEntity.get(prop));
    }

    /** 不通知插件地赋值：宿主装入数据时用 */
    void load(String key, Object value) {
        DynamicProperty prop = type.findProperty(key);
        if (prop == null || prop == type.getPrimaryKey()) {
            return;
        }
        dataEntity.set(prop, prop instanceof MulBasedataProp ? toRows((MulBasedataProp) prop, value) : value);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return dataEntity.getDynamicObjectCollection(entryKey).get(row);
    }

    private DynamicProperty property(String key) {
        DynamicProperty prop = type.findProperty(key);
        if (prop == null) {
            throw new KDException(new ErrorCode("FieldNotFound", "表单 " + view.getFormShowParameter().getFormId()
                    + " 中没有字段 " + key));
        }
        return prop;
    }

    /** 多选基础资料（附件）字段的新值：主键数组或集合，或现成的行 */
    private static List<DynamicObject> toRows(MulBasedataProp prop, Object value) {
        List<DynamicObject> rows = new ArrayList<>();
        Collection<?> items;
        if (value == null) {
            items = new ArrayList<>();
        } else if (value instanceof Object[]) {
            items = java.util.Arrays.asList((Object[]) value);
        } else if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else {
            items = java.util.Collections.singletonList(value);
        }
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType() == prop.getItemType()) {
                rows.add((DynamicObject) item);
                continue;
            }
            Object id = item instanceof DynamicObject ? ((DynamicObject) item).getPkValue() : item;
            if (DynamicObject.isEmptyId(id)) {
                continue;
            }
            DynamicObject row = new DynamicObject(prop.getItemType());
            row.set(REF_ID, id);
            rows.add(row);
        }
        return rows;
    }

    private static List<String> ids(Collection<?> rows) {
        List<String> ids = new ArrayList<>();
        if (rows != null) {
            for (Object row : rows) {
                ids.add(String.valueOf(((DynamicObject) row).get(REF_ID)));
            }
        }
        return ids;
    }

    private static boolean sameIds(List<String> a, List<String> b) {
        return a.equals(b);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }
}
