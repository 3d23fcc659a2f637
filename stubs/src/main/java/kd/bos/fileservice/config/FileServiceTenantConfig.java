// 平台替身：文件服务的租户级开关，取自启动设置（系统属性）。
package kd.bos.fileservice.config;

import kd.bos.host.HostSettings;

public enum FileServiceTenantConfig {
    /** 下载时按文件流大小写 Content-Length */
    DOWNLOAD_FILE_SIZE_DEF_ENABLE("fileservice.download.filesize.enable", "false");

    private final String key;
    private final String defaultValue;

    FileServiceTenantConfig(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public boolean getBooleanTenant() {
        return Boolean.parseBoolean(HostSettings.get(key, defaultValue));
    }
}
