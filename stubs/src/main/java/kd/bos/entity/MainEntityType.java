// 平台替身：主实体类型：所属应用、主业务组织字段，及本实体与各级分录的一览。
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {

    private String appId;
    private String mainOrg;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** 本实体与各级分录，按名称 */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                if (item instanceof EntryType) {
                    collect((EntryType) item, all);
                }
            }
        }
    }
}
