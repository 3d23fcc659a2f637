// 平台替身：数据包工具：深拷贝数据包（可清主键）。
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;

public final class OrmUtils {

    private OrmUtils() {
    }

    /**
     * 拷贝数据包及其分录行；onlyDbProperty 在此不区分（各属性都存储）；clearPrimaryKeyValue 时清掉各级主键。
     */
    public static Object clone(DynamicObject dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return dataEntity.copy(clearPrimaryKeyValue, true);
    }
}
