// 平台替身：数据实体属性的接口（名称、在数据包上取值与赋值）。
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
