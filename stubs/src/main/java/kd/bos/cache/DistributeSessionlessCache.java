// 平台替身：分布式（无会话）缓存，按区域存在本机内存里，值为字符串，可带过期时间。
package kd.bos.cache;

import java.util.concurrent.TimeUnit;

/**
 * Values live only in this process's memory, unlike the platform's distributed cache, which hosts
 * share.
 */
public class DistributeSessionlessCache {

    private final String region;
    private final ExpiringStore store = new ExpiringStore(0);

    DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public Object get(String key) {
        return store.get(key);
    }

    /** 不带过期时间：一直有效（与 redis 的 SET 一样会清掉原有的过期时间） */
    public void put(String key, String value) {
        store.put(key, value, 0L);
    }

    /** timeoutSeconds 秒后过期 */
    public void put(String key, String value, int timeoutSeconds) {
        store.put(key, value, timeoutSeconds * 1000L);
    }

    public void put(String key, String value, int timeout, TimeUnit unit) {
        store.put(key, value, unit.toMillis(timeout));
    }

    public boolean contains(String key) {
        return store.contains(key);
    }

    public void remove(String key) {
        store.remove(key);
    }

    public void remove(String[] keys) {
        for (String key : keys) {
            store.remove(key);
        }
    }

    /** 值减一并返回新值 */
    public long decr(String key) {
        return store.decr(key);
    }

    @Override
    public String toString() {
        return "DistributeSessionlessCache[" + region + "]";
    }
}
