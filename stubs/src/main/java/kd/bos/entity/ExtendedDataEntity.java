// 平台替身：操作校验时的数据包外壳：数据包、校验错误码。
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.ValidataErrorCode;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private ValidataErrorCode validataErrorCode;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public ValidataErrorCode getValidataErrorCode() {
        return validataErrorCode;
    }

    public void setValidataErrorCode(ValidataErrorCode validataErrorCode) {
        this.validataErrorCode = validataErrorCode;
    }
}
