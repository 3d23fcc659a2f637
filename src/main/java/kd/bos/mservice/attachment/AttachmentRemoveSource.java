package kd.bos.mservice.attachment;

/**
 * 删除附件字段附件时附件所在的位置：单据体或子单据体。
 */
public enum AttachmentRemoveSource {
    /**
     * 单据体
     */
    ENTRY,
    /**
     * 子单据体
     */
    SUB_ENTRY
}
