// 平台替身：保存数据包到 ORM 的存储：save 有则改无则增并发放主键，update 只改已存在的。
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        return ORM.create().save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        ORM.create().update(new DynamicObject[] {dataEntity});
    }

    public static void update(DynamicObject[] dataEntities, OperateOption option) {
        ORM.create().update(dataEntities);
    }
}
