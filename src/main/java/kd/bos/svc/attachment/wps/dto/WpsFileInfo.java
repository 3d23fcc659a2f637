/*
 * Immutable file part of the open-platform save callback reply, set once through the constructor.
 * Its download-address getter is named getDownload_url to match the download_url key in the reply.
 */
package kd.bos.svc.attachment.wps.dto;

/**
 * WPS开放平台保存回调应答中的文件信息 {"file":{id,name,version,size,download_url}}
 */
public class WpsFileInfo {

    private final String id;
    private final String name;
    /**
     * The version is a boxed Integer and can be null, while size is a primitive long and cannot
     * be.
     */
    private final Integer version;
    private final long size;
    private final String downloadUrl;

    public WpsFileInfo(String id, String name, Integer version, long size, String downloadUrl) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.size = size;
        this.downloadUrl = downloadUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getVersion() {
        return version;
    }

    public long getSize() {
        return size;
    }

    public String getDownload_url() {
        return downloadUrl;
    }
}
