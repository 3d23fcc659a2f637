/*
 * Mutable file record for private-deployment WPS callbacks. Its underscore-named fields and
 * accessors match the interface's keys, and it holds a nested Watermark. Every numeric field is a
 * primitive int, so a value that was never set reads as 0, not null.
 */
package kd.bos.svc.attachment.wps.pri.dto;

/**
 * WPS私有化部署回调获取的文件信息，属性名即WPS接口的字段名
 */
public class WpsFileInfo {

    private String id;
    private String name;
    /**
     * An int size holds at most 2147483647 bytes. The open-platform record uses a long for the
     * same value.
     */
    private int size;
    private int version;
    /**
     * Defaults to false, so a new record reads as writable until setReadonly(true) is called.
     */
    private boolean readonly;
    private String creator;
    /**
     * Creation and modification times are plain int values stored as given; nothing here converts
     * or checks them.
     */
    private int create_time;
    private String modifier;
    private int modify_time;
    /**
     * Defaults to 0 when the callback builder does not set it.
     */
    private int preview_pages;
    private String download_url;
    /**
     * Stays null unless setWatermark is called, so readers must allow for a record without
     * watermark settings.
     */
    private Watermark watermark;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public int getCreate_time() {
        return create_time;
    }

    public void setCreate_time(int create_time) {
        this.create_time = create_time;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public int getModify_time() {
        return modify_time;
    }

    public void setModify_time(int modify_time) {
        this.modify_time = modify_time;
    }

    public int getPreview_pages() {
        return preview_pages;
    }

    public void setPreview_pages(int preview_pages) {
        this.preview_pages = preview_pages;
    }

    public String getDownload_url() {
        return download_url;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public Watermark getWatermark() {
        return watermark;
    }

    public void setWatermark(Watermark watermark) {
        this.watermark = watermark;
    }
}
