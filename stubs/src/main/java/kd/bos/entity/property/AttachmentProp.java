// 平台替身：附件字段：多选基础资料，每行引用一条附件（bd_attachment）。
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class AttachmentProp extends MulBasedataProp {

    public AttachmentProp(String name, DynamicObjectType rowType) {
        super(name, rowType);
    }
}
