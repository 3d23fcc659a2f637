/*
 * Rejects file paths used for upload, download or preview if they hold a NUL character or a ..
 * segment. In that case it logs the path and throws a KDException with a localized illegal-path
 * message; otherwise the path comes back unchanged.
 */
package kd.bos.web.actions.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 文件路径处理：上传、下载、预览所用文件路径的校验。
 */
public class FilePathUtil {

    private static final Log log = LogFactory.getLog(FilePathUtil.class);

    private static final String BOS_ATTACHMENT = "bos-attachment";

    private FilePathUtil() {
    }

    /**
     * 校验文件路径：路径里不能有上级目录（..）片段，也不能有空字符，否则抛出“下载路径不合法”
     *
     * @param path 文件路径（附件路径或临时文件地址）
     * @param type 路径类别，附件为 attach
     * @return 合法的路径，原样返回
     */
    public static String dealPath(String path, String type) {
        // Blank input, null included, is returned as is without checks.
        if (StringUtils.isBlank(path)) {
            return path;
        }
        if (path.indexOf('\0') >= 0 || hasParentSegment(path)) {
            log.error("illegal " + type + " path: " + path);
            throw new KDException(new ErrorCode("ILLEGAL_PATH",
                    ResManager.loadKDString("下载路径不合法！", "AttachmentAction_28", BOS_ATTACHMENT)));
        }
        return path;
    }

    private static boolean hasParentSegment(String path) {
        // Only the part before the first ? is split into segments, so "a/b?x=../y" passes while
        // "a/../b" is rejected.
        int query = path.indexOf('?');
        String filePath = query < 0 ? path : path.substring(0, query);
        // Backslashes count as separators and segments are trimmed, so "a\ .. \b" is rejected,
        // while "..." is not a parent segment.
        for (String segment : filePath.replace('\\', '/').split("/")) {
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }
}
