/*
 * Opens a print result file as a stream, choosing the store by disk type: the temporary file cache
 * for exactly "2", and the attachment file service for any other value, null included.
 */
package kd.bos.svc.util.print;

import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileServiceFactory;

/**
 * 读取打印结果文件：存储类型 "2" 在临时文件缓存里，其他在附件文件服务里。
 */
public class PrintFileUtil {

    private static final String DISK_TEMP = "2";

    private PrintFileUtil() {
    }

    /**
     * @param filePath 文件路径（临时文件为其地址）
     * @param diskType 存储类型
     * @return 文件内容；临时文件已过期或不存在时为 null
     */
    public static InputStream getFileInputStream(String filePath, String diskType) {
        if (DISK_TEMP.equals(diskType)) {
            return CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(filePath);
        }
        return FileServiceFactory.getAttachmentFileService().getInputStream(filePath);
    }
}
