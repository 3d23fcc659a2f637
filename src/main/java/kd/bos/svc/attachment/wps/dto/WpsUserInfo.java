/*
 * Mutable id and display name of a collaborating user from a WPS callback, filled through the
 * setters.
 */
package kd.bos.svc.attachment.wps.dto;

/**
 * WPS回调获取的协作用户信息
 */
public class WpsUserInfo {

    private String id;
    private String name;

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
}
