/*
 * Holds six String codes, "1" through "6", each naming one kind of information a call can request;
 * being Strings, they must be compared with equals.
 */
package kd.bos.svc.attachment.wps.v3.dto;

public class WpsCallTypeConstant {
    //earp获取文件信息
    public static final String CALL_FILE_INFO = "1";
    //earp获取文件权限
    public static final String CALL_PERMISSION = "2";
    //earp获取文件下载路径
    public static final String CALL_URL = "3";
    //earp获取文件上传路径
    public static final String CALL_UPLOAD = "4";
    //earp获取用户信息
    public static final String CALL_USERS = "5";
    //earp获取文件水印
    public static final String CALL_WATERMARK = "6";
}
