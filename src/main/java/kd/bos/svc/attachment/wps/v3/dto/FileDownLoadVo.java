/*
 * Mutable holder for the download address sent as data in a WPS V3 download-address callback
 * reply.
 */
package kd.bos.svc.attachment.wps.v3.dto;

import java.io.Serializable;

/**
 * WPS V3 下载地址回调的 data
 */
public class FileDownLoadVo implements Serializable {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
