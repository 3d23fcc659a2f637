/*
 * Lists where an attachment came from, each with the integer code recorded in attachment-center
 * records; Unknown is code 0.
 */
package kd.bos.service.attachment;

/**
 * 附件来源：记入附件中心的附件记录。
 */
public enum FileSource {
    /** 未知来源 */
    Unknown(0),
    /** 附件面板、附件上传按钮 */
    UPLOAD_BUTTON(1),
    /** 附件字段 */
    ATTACHMENT_FIELD(2),
    /** 打印模板资源 */
    PRINT_TPL_RESOURCE(3);

    private final int code;

    FileSource(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
