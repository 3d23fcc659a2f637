// 平台替身：动态实体类型：有序的属性表（不分大小写查找）、主键、显示名、上级类型（分录的上级）。
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private LocaleString displayName;
    private DynamicObjectType parent;
    private DynamicProperty primaryKey;
    private final List<DynamicProperty> properties = new ArrayList<>();
    private final Map<String, DynamicProperty> byName = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    /** 登记主键属性（同时登记为普通属性） */
    public void setPrimaryKey(DynamicProperty pk) {
        registerProperty(pk);
        this.primaryKey = pk;
    }

    public List<DynamicProperty> getProperties() {
        return Collections.unmodifiableList(properties);
    }

    @Override
    public DynamicProperty findProperty(String propName) {
        return propName == null ? null : byName.get(propName.toLowerCase(Locale.ROOT));
    }

    /** 加一个属性，序号即加入的次序 */
    public void registerProperty(DynamicProperty prop) {
        String key = prop.getName().toLowerCase(Locale.ROOT);
        if (byName.containsKey(key)) {
            throw new IllegalArgumentException("duplicate property " + prop.getName() + " in " + name);
        }
        prop.ordinal = properties.size();
        prop.parent = this;
        properties.add(prop);
        byName.put(key, prop);
    }

    @Override
    public String toString() {
        return name;
    }
}
