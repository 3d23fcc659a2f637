// 平台替身：业务数据读取：新建数据包，按主键或 QFilter 从 ORM 的存储读出完整数据包（带缓存的读法同样直读存储）。
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * selectFields 只检查字段存在，读出的总是完整的数据包；找不到时 loadSingle 抛异常，loadSingleFromCache 给 null。
 */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** 新数据包，各属性为缺省值 */
    public static DynamicObject newDynamicObject(String entityName, boolean setDefaultValue, OperateOption option) {
        return newDynamicObject(entityName);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject obj = ORM.create().loadSingle(pk, entityName);
        if (obj == null) {
            throw new KDBizException("数据不存在：" + entityName + " " + pk);
        }
        return obj;
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        ORM.create().checkSelectFields(entityName, selectFields);
        return ORM.create().loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        DynamicObject[] objs = ORM.create().load(entityName, filters);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        ORM.create().checkSelectFields(entityName, selectFields);
        return loadSingleFromCache(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : ORM.create().load(entityName, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        ORM.create().checkSelectFields(entityName, selectFields);
        return loadFromCache(entityName, filters);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        ORM.create().checkSelectFields(entityName, selectFields);
        return ORM.create().load(entityName, filters);
    }
}
