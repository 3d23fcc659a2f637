// 平台替身：多选基础资料字段：值为若干行，每行以 fbasedataid（及 fbasedataid_id）引用一条基础资料。
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {

    public static final String REF_PROP = "fbasedataid";

    public MulBasedataProp(String name, DynamicObjectType rowType) {
        super(name, rowType);
    }

    /** 行中引用基础资料的属性 */
    public DynamicComplexProperty getRefBaseProp() {
        return (DynamicComplexProperty) getItemType().findProperty(REF_PROP);
    }
}
