/*
 * Groups a document's file info, permissions, download descriptor and watermark into one
 * serializable object, so all four can be cached and read back together.
 */
package kd.bos.svc.attachment.wps.v3.dto;

import java.io.Serializable;

import kd.bos.svc.attachment.wps.pri.dto.Watermark;

public class WpsCacheVo implements Serializable {
    private FileInfoVo fileInfoVo;
    private PermissionVo permissionVo;
    private FileDownLoadVo url;
    private Watermark watermark;

    public FileInfoVo getFileInfoVo() {
        return fileInfoVo;
    }

    public void setFileInfoVo(FileInfoVo fileInfoVo) {
        this.fileInfoVo = fileInfoVo;
    }

    public PermissionVo getPermissionVo() {
        return permissionVo;
    }

    public void setPermissionVo(PermissionVo permissionVo) {
        this.permissionVo = permissionVo;
    }

    /**
     * Returns the download descriptor; its accessors are named url rather than after its
     * FileDownLoadVo type.
     */
    public FileDownLoadVo getUrl() {
        return url;
    }

    public void setUrl(FileDownLoadVo url) {
        this.url = url;
    }

    public Watermark getWatermark() {
        return watermark;
    }

    public void setWatermark(Watermark watermark) {
        this.watermark = watermark;
    }
}
