/*
 * Serializable record of one uploaded file: its address, a record type string, the uploader's user
 * id and the upload time. Fields change only through the setters, and userId is a primitive long,
 * so an unset record reports 0 rather than null.
 */
package kd.bos.servicehelper;

import java.io.Serializable;
import java.util.Date;

/**
 * 文件记录：上传文件的地址、类型、上传人和时间。
 */
public class FileRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 文件地址
     */
    private String url;

    /**
     * 记录类型，1 为上传
     */
    private String type;

    /**
     * 上传人
     */
    private long userId;

    /**
     * 上传时间
     */
    private Date createTime;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
