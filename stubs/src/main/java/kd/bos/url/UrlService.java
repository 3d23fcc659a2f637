// 平台替身：本机的地址拼接（域名取自启动设置）。
package kd.bos.url;

import kd.bos.host.HostSettings;

public final class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return HostSettings.baseUrl();
    }

    public static String getAttachmentFullUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + trim(path);
    }

    public static String getAttachmentDownloadUrl(String path) {
        return getAttachmentFullUrl(path);
    }

    public static String getImageFullUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + trim(path);
    }

    private static String trim(String path) {
        return path != null && path.startsWith("/") ? path.substring(1) : path;
    }
}
