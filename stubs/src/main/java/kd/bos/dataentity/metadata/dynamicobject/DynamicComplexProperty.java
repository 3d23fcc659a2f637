// 平台替身：引用属性（基础资料）：存所引用数据的主键于 "<名>_id"，取值时按主键从存储读出所引用的数据包。
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;

public class DynamicComplexProperty extends DynamicProperty {

    private final String refEntityName;
    private final DynamicProperty idProperty;

    public DynamicComplexProperty(String name, String refEntityName, Class<?> idType) {
        super(name, DynamicObject.class, null);
        this.refEntityName = refEntityName;
        this.idProperty = new DynamicProperty(name + "_id", idType, null);
        this.idProperty.setRefOf(this);
    }

    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(refEntityName);
    }

    /** 存主键的属性 "<名>_id"，要与本属性一同登记到类型里 */
    public DynamicProperty getIdProperty() {
        return idProperty;
    }

    /** 按主键读所引用的数据包，没有则 null */
    public DynamicObject loadReference(Object id) {
        return ORM.create().loadSingle(id, refEntityName);
    }

    @Override
    public Object newValue() {
        return null;
    }

    @Override
    public Object convert(Object v) {
        return v;
    }
}
