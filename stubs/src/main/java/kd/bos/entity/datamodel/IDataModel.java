// 平台替身：表单数据模型：页面的数据包，按字段取值、赋值（赋值有改动时通知插件值已更新）。
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * Only these few members are declared here, while the platform's IDataModel also offers entry-row
 * methods such as createNewEntryRow.
 */
public interface IDataModel {

    Object getValue(String key);

    void setValue(String key, Object value);

    DynamicObject getDataEntity();

    /** includeEntry 为真时分录数据也在其中（本宿主的数据包总是含分录） */
    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    DynamicObject getEntryRowEntity(String entryKey, int row);
}
