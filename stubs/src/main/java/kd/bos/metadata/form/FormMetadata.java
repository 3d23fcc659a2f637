// 平台替身：表单元数据：所绑的主实体与布局中的控件。
package kd.bos.metadata.form;

import java.util.List;

import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {

    private final String entityId;
    private final List<ControlAp<?>> items;

    public FormMetadata(String id, String bizappId, String entityId, List<ControlAp<?>> items) {
        super(id, bizappId);
        this.entityId = entityId;
        this.items = items;
    }

    public String getEntityId() {
        return entityId;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
