/*
 * Stateless helpers that strip line breaks from header file names and close streams or delete
 * files without letting exceptions escape.
 */
package kd.bos.attachment.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 文件处理的安全工具：响应头文件名过滤、流的关闭、临时文件的删除。
 */
public class FileSecurityUtil {

    private static final Log log = LogFactory.getLog(FileSecurityUtil.class);

    private FileSecurityUtil() {
    }

    /**
     * 去掉文件名中的回车换行，防止写入响应头时拆分响应
     *
     * @param fileName 文件名
     * @return 可写入响应头的文件名
     */
    public static String getSecurityHeader(String fileName) {
        if (fileName == null) {
            return null;
        }
        // Only CR and LF characters are removed: "a\r\nb.txt" becomes "ab.txt". Other characters
        // pass through unchanged.
        return fileName.replace("\r", "").replace("\n", "");
    }

    /**
     * 关闭流，关闭失败只记日志
     *
     * @param closeable 流，可为null
     */
    public static void safeClose(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // A failed close is logged and swallowed, so a finally block calling this cannot
            // throw.
            closeable.close();
        } catch (IOException e) {
            log.error("关闭流失败", e);
        }
    }

    /**
     * 删除文件；目录连同其中的文件一起删除。删除失败只记日志
     *
     * @param file 文件或目录，可为null
     */
    public static void safeDeleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles returns null for a plain file, so recursion happens only for directories.
        // Children are deleted first because a non-empty directory cannot be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                safeDeleteFile(child);
            }
        }
        // A failed delete is only logged; the caller is not told.
        if (!file.delete()) {
            log.warn("删除文件失败：" + file.getAbsolutePath());
        }
    }
}
