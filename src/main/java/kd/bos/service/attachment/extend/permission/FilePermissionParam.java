/*
 * Carries one file access request to a permission extension: the entity and app it belongs to, the
 * file URL, its FileTypeEnum kind and the servlet request. It offers a no-argument constructor
 * with setters and a full constructor. The fields are plain mutable values with no checks, so any
 * of them may be null.
 */
package kd.bos.service.attachment.extend.permission;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

public class FilePermissionParam implements Serializable {
    private String entityNum;
    private String appId;
    private String url;
    private HttpServletRequest httpServletRequest;
    private FileTypeEnum fileType;

    public FilePermissionParam() {
    }

    /**
     * The constructor's argument order differs from the field order: fileType comes before the
     * request.
     */
    public FilePermissionParam(String entityNum, String appId, String url,
        FileTypeEnum fileType,
        HttpServletRequest httpServletRequest) {
        this.entityNum = entityNum;
        this.appId = appId;
        this.url = url;
        this.fileType = fileType;
        this.httpServletRequest = httpServletRequest;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public HttpServletRequest getHttpServletRequest() {
        return httpServletRequest;
    }

    public void setHttpServletRequest(HttpServletRequest httpServletRequest) {
        this.httpServletRequest = httpServletRequest;
    }

    public FileTypeEnum getFileType() {
        return fileType;
    }

    public void setFileType(FileTypeEnum fileType) {
        this.fileType = fileType;
    }
}
