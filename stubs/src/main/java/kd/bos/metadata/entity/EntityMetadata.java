// 平台替身：实体元数据：按字段标识找字段（附件字段为 AttachmentField）。
package kd.bos.metadata.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata extends AbstractMetadata {

    private final MainEntityType type;

    public EntityMetadata(MainEntityType type) {
        super(type.getName(), type.getAppId());
        this.type = type;
    }

    /** 主实体与各级分录中标识为 key 的字段，没有则 null */
    public Field getFieldByKey(String key) {
        for (EntityType entity : type.getAllEntities().values()) {
            DynamicProperty p = entity.findProperty(key);
            if (p != null && entity.getFields().containsKey(p.getName())) {
                return p instanceof AttachmentProp ? new AttachmentField(p.getName()) : new Field(p.getName());
            }
        }
        return null;
    }
}
