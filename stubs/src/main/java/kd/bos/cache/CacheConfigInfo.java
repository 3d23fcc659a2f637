// 平台替身：本地内存缓存的配置：过期秒数与最多条数。
package kd.bos.cache;

public class CacheConfigInfo {

    int timeout;
    int maxMemSize;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setMaxMemSize(int maxMemSize) {
        this.maxMemSize = maxMemSize;
    }
}
