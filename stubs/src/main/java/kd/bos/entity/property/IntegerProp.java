// 平台替身：整数字段，可有缺省值。
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {

    public IntegerProp(String name, Object defValue) {
        super(name, Integer.class, defValue);
    }
}
