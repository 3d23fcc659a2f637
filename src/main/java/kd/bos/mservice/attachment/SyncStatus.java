/*
 * Holds a single sync state, success, whose stored column value is the string "1".
 */
package kd.bos.mservice.attachment;

/**
 * 单据与文件映射记录的同步状态（bos_bill_file_mapping.syncstatus）。
 */
public enum SyncStatus {
    /**
     * 已同步
     */
    Success("1");

    private final String value;

    SyncStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
