/*
 * Nesting level of an attachment field, from head to sub-entry, each with integer code 0, 1 or 2.
 */
package kd.bos.svc.attachment.dto;

public enum LocationLevel {

    /**
     * 表头附件
     */
    HEAD(0),
    /**
     * 分录附件
     */
    ENTRY(1),
    /**
     * 子单据体附件
     */
    SUBENTRY(2);


    private int value;

    private LocationLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
