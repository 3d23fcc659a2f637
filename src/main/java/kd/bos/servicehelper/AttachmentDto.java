/*
 * Value object returned by the attachment-info lookups. Both getAttachmentInfoByAttPk methods fill
 * it, one from a bos_attachment panel record and one from a bd_attachment field record, with the
 * filename, byte size and file-service path.
 */
package kd.bos.servicehelper;

import java.io.Serializable;

/**
 * 附件信息：文件名、大小、文件路径。
 */
public class AttachmentDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 文件名
     */
    private String filename;

    /**
     * 文件大小（字节）
     */
    private long size;

    /**
     * 文件路径
     */
    private String resourcePath;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }
}
