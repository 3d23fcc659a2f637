// 平台替身：用户的列表选项：是否合并单据行（选一行即选整张单据）。
package kd.bos.entity.list.option;

public class ListUserOption {

    private boolean mergeRow;

    public boolean isMergeRow() {
        return mergeRow;
    }

    public void setMergeRow(boolean mergeRow) {
        this.mergeRow = mergeRow;
    }
}
