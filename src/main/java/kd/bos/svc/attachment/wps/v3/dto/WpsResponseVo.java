/*
 * Generic WPS V3 callback reply with an int code and an untyped data payload such as FileInfoVo or
 * FileDownLoadVo. Because code defaults to 0, a new instance reads as success until setCode(-1) is
 * called.
 */
package kd.bos.svc.attachment.wps.v3.dto;

/**
 * WPS V3 回调应答 {"code":0 成功 / -1 失败,"data":...}
 */
public class WpsResponseVo {

    private int code;
    private Object data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
