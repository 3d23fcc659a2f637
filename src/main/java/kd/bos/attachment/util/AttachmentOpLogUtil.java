/*
 * Extracts log values from attachment addresses. A URL is classed as temp cache, file server or
 * external link. For file-server URLs the path= query parameter is pulled out and URL-decoded,
 * then the file name and extension are taken from it. The classification, path and name helpers
 * all share the path-parameter search.
 */
package kd.bos.attachment.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 附件操作日志工具：从文件名、下载地址中取出日志要记的值。
 */
public class AttachmentOpLogUtil {

    private static final Log log = LogFactory.getLog(AttachmentOpLogUtil.class);

    /**
     * 文件位置：文件服务器
     */
    public static final String LOCATION_FILE_SERVER = "1";

    /**
     * 文件位置：临时文件缓存
     */
    public static final String LOCATION_TEMP_FILE = "2";

    /**
     * 文件位置：外部链接
     */
    public static final String LOCATION_URL = "3";

    private static final String TEMP_FILE_DOWNLOAD = "tempfile/download.do";

    private static final String PATH_PARAM = "path=";

    private AttachmentOpLogUtil() {
    }

    /**
     * 转为字符串，null 转为空串
     */
    public static String converString(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * 转为长整数，空值或非数字转为0
     */
    public static Long convertoLong(String value) {
        // Surrounding spaces are trimmed first: " 12 " gives 12, while "abc" or a value too large
        // for a long gives 0.
        if (StringUtils.isBlank(value)) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            log.info("单据主键不是数字：" + value);
            return 0L;
        }
    }

    /**
     * 取文件名的扩展名（不含点），没有扩展名时为空串
     */
    public static String getExtFromFileName(String fileName) {
        if (StringUtils.isBlank(fileName)) {
            return "";
        }
        int index = fileName.lastIndexOf('.');
        // Only the text after the last dot counts: "a.tar.gz" gives "gz" and "name." gives "".
        return index < 0 ? "" : fileName.substring(index + 1);
    }

    /**
     * 按下载地址判断文件位置：临时文件缓存、文件服务器（含 path 参数的下载地址或文件路径）、外部链接
     *
     * @param url 下载地址或文件路径
     * @return 文件位置，地址为空时为空串
     */
    public static String getLocationTypeByUrlV1(String url) {
        if (StringUtils.isBlank(url)) {
            return "";
        }
        // The temp-download check runs first, so a temp download URL that also carries path= is
        // still classed as temp.
        if (url.contains(TEMP_FILE_DOWNLOAD)) {
            return LOCATION_TEMP_FILE;
        }
        if (indexOfPathParam(url) >= 0 || !url.contains("://")) {
            return LOCATION_FILE_SERVER;
        }
        return LOCATION_URL;
    }

    /**
     * 取日志记录的文件地址：文件服务器上的文件记其路径（下载地址的 path 参数），其余记原地址
     *
     * @param url          下载地址
     * @param locationType 文件位置
     * @return 文件地址
     */
    public static String getPathFromUrl(String url, String locationType) {
        // For non-file-server locations the address is returned as is, with null turned into "".
        if (StringUtils.isBlank(url) || !LOCATION_FILE_SERVER.equals(locationType)) {
            return converString(url);
        }
        return getFilePath(url);
    }

    /**
     * 取文件名：下载地址取其 path 参数，去掉查询串后取最后一段
     */
    public static String getFileName(String path) {
        if (StringUtils.isBlank(path)) {
            return "";
        }
        String filePath = getFilePath(path);
        int queryIndex = filePath.indexOf('?');
        if (queryIndex >= 0) {
            filePath = filePath.substring(0, queryIndex);
        }
        // With no slash, lastIndexOf gives -1 and the whole string is returned.
        return filePath.substring(filePath.lastIndexOf('/') + 1);
    }

    /**
     * 取文件扩展名（不含点）
     */
    public static String getFileExt(String path) {
        return getExtFromFileName(getFileName(path));
    }

    /**
     * 下载地址中的文件路径：path 参数解码后的值，去掉多余的前导/；不是下载地址时为原值
     */
    private static String getFilePath(String url) {
        int index = indexOfPathParam(url);
        if (index < 0) {
            return url;
        }
        String path = url.substring(index + PATH_PARAM.length());
        // The value ends at the next '&', so later parameters are dropped.
        int end = path.indexOf('&');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        try {
            path = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            log.warn("下载地址的path参数解码失败：" + path);
        }
        // Leading slashes are collapsed until one remains: "///a" becomes "/a". A single leading
        // slash is kept.
        while (path.startsWith("//")) {
            path = path.substring(1);
        }
        return path;
    }

    /**
     * 查询串中 path 参数的位置，没有时为-1
     */
    private static int indexOfPathParam(String url) {
        // Requiring a '?' or '&' before "path=" keeps names such as "filepath=" from matching.
        int index = url.indexOf("?" + PATH_PARAM);
        if (index < 0) {
            index = url.indexOf("&" + PATH_PARAM);
        }
        // Adding 1 skips the separator, so the index points at "path=" itself.
        return index < 0 ? -1 : index + 1;
    }
}
