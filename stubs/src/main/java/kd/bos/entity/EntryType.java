// 平台替身：单据体（分录）的实体类型。
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
