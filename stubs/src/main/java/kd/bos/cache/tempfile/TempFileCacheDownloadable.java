// 平台替身：可按请求或 configKey/id 取回内容的临时文件缓存（临时文件缓存的实现类同时实现它）。
package kd.bos.cache.tempfile;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import kd.bos.exception.KDException;

public interface TempFileCacheDownloadable {

    /** 按请求参数 configKey、id 取回；不存在或已过期时为 null */
    Content download(HttpServletRequest request) throws KDException;

    Content get(String configKey, String id);

    interface Content {
        String getFilename();

        InputStream getInputStream();
    }
}
