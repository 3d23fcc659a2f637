// 平台替身：实体类型（主实体、分录、子分录共有）：字段表。
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MulBasedataProp;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    /** 字段：除主键、引用的 "_id" 属性和分录集合外的各属性，按名称 */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (DynamicProperty p : getProperties()) {
            boolean entry = p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp);
            if (p != getPrimaryKey() && p.getRefOf() == null && !entry) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}
