// 平台替身：数据实体类型的接口（名称、按名找属性）。
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();

    /** 按名称找属性（不分大小写），找不到为 null */
    IDataEntityProperty findProperty(String name);
}
