/*
 * Names each attachment operation and maps it to the lowercase string written to the operation
 * log; callers read it through getValue, so changing a value changes what is logged.
 */
package kd.bos.mservice.attachment;

/**
 * 附件操作类型，取值记入附件操作日志的操作类型字段。
 */
public enum AttachmentOpType {
    /**
     * 保存
     */
    Save("save"),
    /**
     * 上传
     */
    Upload("upload"),
    /**
     * 预览
     */
    PreView("preview"),
    /**
     * 下载
     */
    Download("download"),
    /**
     * 通过链接下载
     */
    DownloadFromUrl("downloadfromurl"),
    /**
     * 删除
     */
    Remove("remove"),
    /**
     * 备注
     */
    Mark("mark"),
    /**
     * 重命名
     */
    Rename("rename");

    private final String value;

    AttachmentOpType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
