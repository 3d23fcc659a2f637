/*
 * Immutable carrier of the file name, the path or temporary address, and the watermark map for a
 * KKFileView preview. The user agent passed to the constructor is dropped and not kept.
 */
package kd.bos.svc.attachment.service.args;

import java.util.Map;

/**
 * KKFileView预览参数
 */
public class KKFileViewPreviewArgs {

    /**
     * 文件名
     */
    private final String fileName;

    /**
     * 附件路径或临时文件地址
     */
    private final String path;

    /**
     * 预览水印信息（WaterMarkKit.getWaterMarkMap 的结果）
     */
    private final Map<String, Object> watermarkInfos;

    /**
     * @param userAgent 浏览器标识，KKFileView 预览由浏览器直接打开，不用
     */
    public KKFileViewPreviewArgs(String fileName, String path, String userAgent, Map<String, Object> watermarkInfos) {
        this.fileName = fileName;
        this.path = path;
        // The watermark map is stored by reference, so later changes the caller makes to it show
        // through getWatermarkInfos.
        this.watermarkInfos = watermarkInfos;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public Map<String, Object> getWatermarkInfos() {
        return watermarkInfos;
    }
}
