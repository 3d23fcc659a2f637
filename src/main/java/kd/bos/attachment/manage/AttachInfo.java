/*
 * A mutable bean that carries one attachment record's values into the attachment-record save.
 * Every field defaults to the Java zero value until its setter is called: null for the objects,
 * and 0 for size and source.
 */
package kd.bos.attachment.manage;

/**
 * 附件中心的附件记录：存储路径、名称、大小、摘要、来源。
 */
public class AttachInfo {

    /**
     * 文件名称
     */
    private String name;

    /**
     * 扩展名
     */
    private String ext;

    /**
     * 文件服务上的真实路径
     */
    private String path;

    /**
     * 文件大小
     */
    private int size;

    /**
     * 业务应用标识
     */
    private String bizAppId;

    /**
     * 文件摘要（MD5），上传后在后台补齐
     */
    private String identify;

    /**
     * 来源，见 kd.bos.service.attachment.FileSource
     */
    private int source;

    /**
     * 组织
     */
    private Long orgId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getSize() {
        return size;
    }

    /**
     * Size is an int, so it can hold at most 2,147,483,647.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getIdentify() {
        return identify;
    }

    /**
     * The save treats a blank value (null, empty or spaces only) as "digest not yet computed" and
     * stores an empty string instead.
     */
    public void setIdentify(String identify) {
        this.identify = identify;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public Long getOrgId() {
        return orgId;
    }

    /**
     * A null orgId is passed to the record unchanged.
     */
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
