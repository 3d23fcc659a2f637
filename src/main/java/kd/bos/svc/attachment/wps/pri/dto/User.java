/*
 * Mutable user entry of a private-deployment WPS callback, holding an id, a name and permission
 * text. The setters fill it one field at a time, and no value is checked, so permission keeps
 * whatever text it is given.
 */
package kd.bos.svc.attachment.wps.pri.dto;

/**
 * WPS私有化部署回调获取的用户信息，permission 为 read 或 write
 */
public class User {

    private String id;
    private String name;
    private String permission;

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

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
