/*
 * Mutable, serializable carrier for one attachment's details. It holds the source and control
 * type, the owning form, bill and application keys, the file name, extension and size, the
 * download and preview addresses, audit fields and three visibility flags. Each field has a plain
 * accessor with no checks, and no field is derived from another; ext, for instance, is not taken
 * from fileName. The three flags start true, so nothing is hidden until a caller clears them.
 */
package kd.bos.mservice.attachment;

import java.io.Serializable;
import java.util.Date;

/**
 * 附件信息：发往客户端前交给附件管理插件做权限标记，操作后写入附件操作日志和单据文件映射。
 */
public class AttachmentInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 附件来源类型
     */
    private AttachmentType attSourceType;

    /**
     * 附件所在控件类型
     */
    private FieldType fieldType;

    /**
     * 附件字段或面板标识
     */
    private String fieldKey;

    /**
     * 附件标识（控件标识）
     */
    private String attKey;

    /**
     * 附件主键
     */
    private Long attPkId;

    /**
     * 业务对象标识
     */
    private String entityNum;

    /**
     * 应用标识
     */
    private String appId;

    /**
     * 单据主键
     */
    private String billPkId;

    /**
     * 单据编号
     */
    private String billno;

    /**
     * 文件名称
     */
    private String fileName;

    /**
     * 文件扩展名
     */
    private String ext;

    /**
     * 文件大小
     */
    private long fileSize;

    /**
     * 下载地址
     */
    private String downloadUrl;

    /**
     * 预览地址
     */
    private String previewUrl;

    /**
     * 文件位置类型
     */
    private String filelocation;

    /**
     * 备注
     */
    private String mark;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 创建人
     */
    private String createUserId;

    /**
     * 修改时间
     */
    private Date modifyTime;

    /**
     * 客户端类型：web 或 mobile
     */
    private String client;

    /**
     * 是否显示预览
     */
    private boolean visiablePreview = true;

    /**
     * 是否显示下载
     */
    private boolean visiableDownload = true;

    /**
     * 是否显示删除
     */
    private boolean visiableDelete = true;

    /**
     * Null until set; there is no default source type.
     */
    public AttachmentType getAttSourceType() {
        return attSourceType;
    }

    public void setAttSourceType(AttachmentType attSourceType) {
        this.attSourceType = attSourceType;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getAttKey() {
        return attKey;
    }

    public void setAttKey(String attKey) {
        this.attKey = attKey;
    }

    /**
     * A boxed Long, so it is null when no key has been set, unlike fileSize, which starts at 0.
     */
    public Long getAttPkId() {
        return attPkId;
    }

    public void setAttPkId(Long attPkId) {
        this.attPkId = attPkId;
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

    public String getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getExt() {
        return ext;
    }

    /**
     * Stored exactly as given, with no change of case and no dot removed.
     */
    public void setExt(String ext) {
        this.ext = ext;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * A primitive long, so an unset size reads as 0.
     */
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public void setFilelocation(String filelocation) {
        this.filelocation = filelocation;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public Date getCreateTime() {
        return createTime;
    }

    /**
     * Keeps the Date reference given, so later changes to that Date object show through
     * getCreateTime.
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setCreateUserId(String createUserId) {
        this.createUserId = createUserId;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getClient() {
        return client;
    }

    /**
     * Any string is accepted; nothing here limits the value to web or mobile.
     */
    public void setClient(String client) {
        this.client = client;
    }

    /**
     * Starts true; the same holds for the download and delete flags below.
     */
    public boolean isVisiablePreview() {
        return visiablePreview;
    }

    public void setVisiablePreview(boolean visiablePreview) {
        this.visiablePreview = visiablePreview;
    }

    public boolean isVisiableDownload() {
        return visiableDownload;
    }

    public void setVisiableDownload(boolean visiableDownload) {
        this.visiableDownload = visiableDownload;
    }

    public boolean isVisiableDelete() {
        return visiableDelete;
    }

    public void setVisiableDelete(boolean visiableDelete) {
        this.visiableDelete = visiableDelete;
    }
}
