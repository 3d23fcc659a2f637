// 平台替身：本地文件路径校验，拒绝带 ".." 的路径。
package kd.bos.util;

public final class FileUtils {

    private FileUtils() {
    }

    public static String checkFileUrl(String path) {
        if (path == null || path.contains("..")) {
            throw new IllegalArgumentException("illegal file path: " + path);
        }
        return path;
    }
}
