// 平台替身：把页面上的值换成发给前端的 JSON 值：附件等多选字段给所引用数据的主键，数据包给属性表，多语言文本给当前语言的文本。
package kd.bos.host.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.MulBasedataProp;

final class ClientValues {

    private static final String REF_ID = MulBasedataProp.REF_PROP + "_id";

    private ClientValues() {
    }

    /** 页面数据包的各字段值（不含引用的数据包本身，其主键在 "_id" 属性里） */
    static Map<String, Object> values(IDataModel model) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (model == null) {
            return values;
        }
        DynamicObject data = model.getDataEntity();
        for (DynamicProperty p : data.getDataEntityType().getProperties()) {
            if (!(p instanceof DynamicComplexProperty)) {
                values.put(p.getName(), toClient(data.get(p)));
            }
        }
        return values;
    }

    static Object toClient(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            boolean refRows = rows.getDynamicObjectType() != null
                    && rows.getDynamicObjectType().findProperty(REF_ID) != null;
            List<Object> list = new ArrayList<>();
            for (DynamicObject row : rows) {
                list.add(refRows ? row.get(REF_ID) : row.toMap());
            }
            return list;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).toMap();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                map.put(String.valueOf(e.getKey()), toClient(e.getValue()));
            }
            return map;
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                list.add(toClient(o));
            }
            return list;
        }
        if (v instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Object[]) v) {
                list.add(toClient(o));
            }
            return list;
        }
        return v;
    }
}
