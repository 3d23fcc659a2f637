// 平台替身：路径规范化，去掉 "../" 之类的跳转。
package kd.bos.util;

import org.apache.commons.io.FilenameUtils;

public final class SecurityUtils {

    private SecurityUtils() {
    }

    public static String normalize(String path) {
        if (path == null) {
            return null;
        }
        String n = FilenameUtils.normalize(path, true);
        return n == null ? path.replace("..", "") : n;
    }
}
