// 平台替身：元数据类别：实体、表单。
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
