// 平台替身：文件路径解码服务的工厂。
package kd.bos.fileservice.path;

public class DecodeFileFactory {

    private static final DecodeFileService SERVICE = new DecodeFileService();

    private DecodeFileFactory() {
    }

    public static DecodeFileService getDecodeService() {
        return SERVICE;
    }
}
