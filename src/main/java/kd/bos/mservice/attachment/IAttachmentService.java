package kd.bos.mservice.attachment;

/**
 * 附件微服务（服务名 IAttachmentService）。其余方法由调用方按服务名和方法名调用。
 */
public interface IAttachmentService {

    /**
     * 附件下载路径是否加密（以文件标识代替真实路径）
     */
    boolean isEncrptyPath();

    /**
     * 图片下载路径是否加密
     */
    boolean isImageEncrptyPath();
}
