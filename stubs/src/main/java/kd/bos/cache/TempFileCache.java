// 平台替身：临时文件缓存接口：存入文件得到 tempfile/download.do?configKey=...&id=... 形式的地址，按地址读取。
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {

    /** 存入，返回相对地址 tempfile/download.do?configKey=..&id=..；timeout 为秒 */
    String saveAsUrl(String fileName, byte[] data, int timeout);

    String saveAsUrl(String fileName, InputStream in, int timeout);

    /** 存入，返回带本机地址前缀的完整地址 */
    String saveAsFullUrl(String fileName, InputStream in, int timeout);

    /** 地址所指的临时文件是否还在（未过期） */
    boolean exists(String url);

    /** 地址所指临时文件的内容；不存在或已过期时为 null */
    InputStream getInputStream(String url);
}
