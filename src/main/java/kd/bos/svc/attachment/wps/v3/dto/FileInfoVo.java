/*
 * Mutable file record sent as data in a WPS V3 file information callback. Its underscore-named
 * accessors match the interface's keys. Every number is a boxed Integer, so a value that was never
 * set is null, and unboxing it into an int throws NullPointerException.
 */
package kd.bos.svc.attachment.wps.v3.dto;

import java.io.Serializable;

/**
 * WPS V3 文件信息回调的 data，属性名即WPS接口的字段名
 */
public class FileInfoVo implements Serializable {

    private String id;
    private String name;
    private Integer version;
    /**
     * As an Integer, size holds at most 2147483647 bytes.
     */
    private Integer size;
    /**
     * The times are stored exactly as given, with no conversion here.
     */
    private Integer create_time;
    private Integer modify_time;
    /**
     * The creator and modifier are held by id strings, not by display names as in the
     * private-deployment record.
     */
    private String creator_id;
    private String modifier_id;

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

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public Integer getCreate_time() {
        return create_time;
    }

    public void setCreate_time(Integer create_time) {
        this.create_time = create_time;
    }

    public Integer getModify_time() {
        return modify_time;
    }

    public void setModify_time(Integer modify_time) {
        this.modify_time = modify_time;
    }

    public String getCreator_id() {
        return creator_id;
    }

    public void setCreator_id(String creator_id) {
        this.creator_id = creator_id;
    }

    public String getModifier_id() {
        return modifier_id;
    }

    public void setModifier_id(String modifier_id) {
        this.modifier_id = modifier_id;
    }
}
