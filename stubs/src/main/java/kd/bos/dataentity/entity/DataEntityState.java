// 平台替身：数据包状态：是否来自存储、是否有改动（脏标志、业务改动标志）。
package kd.bos.dataentity.entity;

public class DataEntityState {

    private boolean fromDatabase;
    private boolean dirty;
    private boolean bizChanged;

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isBizChanged() {
        return bizChanged;
    }

    /** 属性被赋值时调用 */
    void changed() {
        dirty = true;
        bizChanged = true;
    }

    /** 保存或读出后调用 */
    public void clean(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
        this.dirty = false;
        this.bizChanged = false;
    }
}
