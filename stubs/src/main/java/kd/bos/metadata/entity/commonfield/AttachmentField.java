// 平台替身：实体元数据中的附件字段。
package kd.bos.metadata.entity.commonfield;

public class AttachmentField extends Field {

    public AttachmentField(String key) {
        super(key);
    }
}
