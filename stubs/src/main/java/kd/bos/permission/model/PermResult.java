// 平台替身：权限操作结果。
package kd.bos.permission.model;

public class PermResult {

    private boolean ok;
    private String msg;

    public PermResult(boolean ok, String msg) {
        this.ok = ok;
        this.msg = msg;
    }

    public boolean isOk() {
        return ok;
    }

    @Override
    public String toString() {
        return "PermResult{ok=" + ok + ", msg=" + msg + "}";
    }
}
