// 平台替身：子单据体（分录下的分录）的实体类型。
package kd.bos.entity;

public class SubEntryType extends EntryType {

    public SubEntryType(String name) {
        super(name);
    }
}
