/*
 * Maps the kind of control holding a file to the string stored in the mapping table's fieldtype
 * column, read back through getValue.
 */
package kd.bos.mservice.attachment;

/**
 * 附件所在控件的类型，取值记入单据与文件的映射表（bos_bill_file_mapping.fieldtype）。
 */
public enum FieldType {
    /**
     * 单个文件（如通过链接下载的文件，不属于任何附件控件）
     */
    Single("single"),
    /**
     * 附件面板
     */
    AttachmentPanel("attachmentpanel"),
    /**
     * 附件字段
     */
    AttachmentEdit("attachmentedit");

    private final String value;

    FieldType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
