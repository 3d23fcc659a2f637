/*
 * Lists attachment sources with their string values and offers a reverse lookup from a value, such
 * as a link's type parameter, back to the constant.
 */
package kd.bos.mservice.attachment;

/**
 * 附件来源类型：附件面板、附件字段、链接下载。
 * 取值用于下载链接的 type 参数和附件操作日志的“附件引用方式”。
 */
public enum AttachmentType {
    /**
     * 附件面板
     */
    attachmentpanel("attachmentpanel"),
    /**
     * 附件字段
     */
    attachmentfield("attachmentfield"),
    /**
     * 通过链接下载的文件
     */
    attachmenturl("attachmenturl");

    private final String value;

    AttachmentType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按取值找附件类型，找不到时返回null
     *
     * @param value 取值，如 attachmentpanel
     * @return 附件类型
     */
    public static AttachmentType getTypeByValue(String value) {
        // Linear scan over all constants with a case-sensitive equals, so "AttachmentPanel" or a
        // null value both fall through and return null.
        for (AttachmentType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
