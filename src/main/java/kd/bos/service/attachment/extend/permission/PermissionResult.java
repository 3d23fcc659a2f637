/*
 * Outcome of a file permission check: a Boolean verdict plus a message. pass() builds TRUE with
 * the text "pass", and refuse(message) builds FALSE with the caller's reason. Each call returns a
 * new mutable instance, and there is no no-argument constructor.
 */
package kd.bos.service.attachment.extend.permission;

import java.io.Serializable;

public class PermissionResult implements Serializable {
    private Boolean hasPermission;
    private String msg;

    public Boolean getHasPermission() {
        return hasPermission;
    }

    public void setHasPermission(Boolean hasPermission) {
        this.hasPermission = hasPermission;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public PermissionResult(Boolean hasPermission, String msg) {
        this.hasPermission = hasPermission;
        this.msg = msg;
    }

    public static PermissionResult pass() {
        return new PermissionResult(Boolean.TRUE, "pass");
    }

    public static PermissionResult refuse(String message) {
        return new PermissionResult(Boolean.FALSE, message);
    }
}
