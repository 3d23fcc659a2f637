// 平台替身：本地内存缓存：按配置的秒数过期，超出最多条数时淘汰最久未用的。
package kd.bos.cache;

public class LocalMemoryCache {

    private final long ttlMillis;
    private final ExpiringStore store;

    LocalMemoryCache(CacheConfigInfo info) {
        this.ttlMillis = info == null ? 0L : info.timeout * 1000L;
        this.store = new ExpiringStore(info == null ? 0 : info.maxMemSize);
    }

    public Object get(String key) {
        return store.get(key);
    }

    public void put(String key, String value) {
        store.put(key, value, ttlMillis);
    }
}
