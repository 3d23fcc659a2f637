/*
 * Holds the file data for an online preview or edit request: an id that can still be replaced with
 * setId, and a fixed download address, name and byte size.
 */
package kd.bos.svc.attachment.preview;

/**
 * 生成在线预览/编辑信息所需的文件信息：文件标识、下载地址（附件路径或临时文件地址）、文件名与大小（字节）
 */
public class WpsPreviewInfo {

    private String id;
    private final String downloadUrl;
    private final String name;
    /**
     * A long size holds byte counts above 2147483647, which an int cannot.
     */
    private final long size;

    public WpsPreviewInfo(String id, String downloadUrl, String name, long size) {
        this.id = id;
        this.downloadUrl = downloadUrl;
        this.name = name;
        this.size = size;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }
}
