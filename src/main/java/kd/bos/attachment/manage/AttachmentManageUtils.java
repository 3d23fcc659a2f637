/*
 * Reads the on/off switch for the attachment center from a JVM system property.
 */
package kd.bos.attachment.manage;

/**
 * 附件中心工具。
 */
public class AttachmentManageUtils {

    /**
     * 启用附件中心的系统属性
     */
    private static final String ENABLE_ATTACHMENT_CENTER = "attachment.center.enable";

    private AttachmentManageUtils() {
    }

    /**
     * 是否启用附件中心：启用后文件服务上传的文件都登记为附件记录（编号与真实路径对应），
     * 读写文件时把编号换成真实路径。由系统属性 attachment.center.enable 控制，缺省不启用
     *
     * @return 启用时返回true
     */
    public static boolean enableAttachmentCenter() {
        // Boolean.parseBoolean returns true only for "true" in any case. Any other value, or an
        // unset property, gives false.
        return Boolean.parseBoolean(System.getProperty(ENABLE_ATTACHMENT_CENTER, "false"));
    }
}
