/*
 * Holds one user's document permission flags as Integer fields and is serializable, so it can be
 * stored inside WpsCacheVo. Each flag stays null until it is set, and nothing here checks the
 * values.
 */
package kd.bos.svc.attachment.wps.v3.dto;

import java.io.Serializable;

public class PermissionVo implements Serializable {

    /**
     * Leaves every field null; callers fill it through the setters.
     */
    public PermissionVo(){

    }

    /**
     * Sets six of the ten fields, so update, history, print and comment stay null unless their
     * setters are called. The argument order also differs from the field order: saveas and copy
     * come before rename and download.
     */
    public PermissionVo(String user_id, Integer read, Integer saveas, Integer copy, Integer rename, Integer download) {
        this.user_id = user_id;
        this.read = read;
        this.saveas = saveas;
        this.copy = copy;
        this.rename = rename;
        this.download = download;
    }

    /**
     * Names the user these flags apply to; it is the only field that is not a flag.
     */
    private String user_id;
    private Integer read;
    private Integer update;
    private Integer download;
    private Integer rename;
    private Integer history;
    private Integer copy;
    private Integer print;
    private Integer saveas;
    private Integer comment;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public Integer getRead() {
        return read;
    }

    public void setRead(Integer read) {
        this.read = read;
    }

    public Integer getUpdate() {
        return update;
    }

    public void setUpdate(Integer update) {
        this.update = update;
    }

    public Integer getDownload() {
        return download;
    }

    public void setDownload(Integer download) {
        this.download = download;
    }

    public Integer getRename() {
        return rename;
    }

    public void setRename(Integer rename) {
        this.rename = rename;
    }

    public Integer getHistory() {
        return history;
    }

    public void setHistory(Integer history) {
        this.history = history;
    }

    public Integer getCopy() {
        return copy;
    }

    public void setCopy(Integer copy) {
        this.copy = copy;
    }

    public Integer getPrint() {
        return print;
    }

    public void setPrint(Integer print) {
        this.print = print;
    }

    public Integer getSaveas() {
        return saveas;
    }

    public void setSaveas(Integer saveas) {
        this.saveas = saveas;
    }

    public Integer getComment() {
        return comment;
    }

    public void setComment(Integer comment) {
        this.comment = comment;
    }
}
