// 平台替身：缓存的内存存储，每项可带过期时刻，可限定条数（超出时淘汰最久未用的）。
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

final class ExpiringStore {

    private static final class Item {
        final Object value;
        final long expireAt; // 0 表示不过期

        Item(Object value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }

        boolean expired(long now) {
            return expireAt > 0 && now >= expireAt;
        }
    }

    private final LinkedHashMap<String, Item> map;

    ExpiringStore(final int maxSize) {
        this.map = new LinkedHashMap<String, Item>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Item> eldest) {
                return maxSize > 0 && size() > maxSize;
            }
        };
    }

    static long expireAt(long ttlMillis) {
        return ttlMillis > 0 ? System.currentTimeMillis() + ttlMillis : 0L;
    }

    synchronized Object get(String key) {
        Item item = map.get(key);
        if (item == null) {
            return null;
        }
        if (item.expired(System.currentTimeMillis())) {
            map.remove(key);
            return null;
        }
        return item.value;
    }

    synchronized boolean contains(String key) {
        return get(key) != null;
    }

    /** ttlMillis <= 0：不过期 */
    synchronized void put(String key, Object value, long ttlMillis) {
        map.put(key, new Item(value, expireAt(ttlMillis)));
    }

    synchronized void remove(String key) {
        map.remove(key);
    }

    /** 数值减一，保留原过期时刻；键不存在时从 0 起算 */
    synchronized long decr(String key) {
        Item item = map.get(key);
        long now = System.currentTimeMillis();
        long expireAt = 0L;
        long value = 0L;
        if (item != null && !item.expired(now)) {
            value = Long.parseLong(String.valueOf(item.value).trim());
            expireAt = item.expireAt;
        }
        value--;
        map.put(key, new Item(String.valueOf(value), expireAt));
        return value;
    }
}
