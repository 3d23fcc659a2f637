// 平台替身：下拉列表字段，值为选项的字符串，可有缺省值。
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {

    public ComboProp(String name, Object defValue) {
        super(name, String.class, defValue);
    }
}
