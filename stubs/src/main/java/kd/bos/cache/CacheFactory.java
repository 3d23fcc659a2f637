// 平台替身：缓存工厂：分布式缓存（按区域）、本地内存缓存与临时文件缓存，都在本机内存/数据目录里。
package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final ConcurrentMap<String, DistributeSessionlessCache> distributeCaches = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();
    private volatile TempFileCache tempFileCache;

    protected CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** 同一区域名得到同一个缓存 */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        String key = region == null ? "" : region;
        return distributeCaches.computeIfAbsent(key, DistributeSessionlessCache::new);
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String name, CacheConfigInfo info) {
        return localCaches.computeIfAbsent(region + "/" + name, k -> new LocalMemoryCache(info));
    }

    public TempFileCache getTempFileCache() {
        TempFileCache cache = tempFileCache;
        if (cache == null) {
            synchronized (this) {
                cache = tempFileCache;
                if (cache == null) {
                    cache = new LocalTempFileCache();
                    tempFileCache = cache;
                }
            }
        }
        return cache;
    }
}
