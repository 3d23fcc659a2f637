/*
 * Keeps download-link permission data in a distributed cache, keyed by link id and stored as JSON
 * text with a time-to-live. putPermissionParam writes the entry and removePermissionParam drops
 * it. getPermissionParam always returns a new HashMap, which is empty for a blank id, a missing or
 * expired entry, or text that does not parse as JSON.
 */
package kd.bos.svc.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 下载链接的权限参数：以链接标识为键，把校验权限所需的数据（文件路径、业务对象、数据主键、权限项等）以 JSON 存在分布式缓存里。
 */
public class PermissionParam {

    private static final Log log = LogFactory.getLog(PermissionParam.class);

    /**
     * A single static cache instance, created when the class loads and shared by every caller.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    private PermissionParam() {
    }

    /**
     * 存入链接的权限参数
     *
     * @param id      链接标识
     * @param param   权限参数
     * @param timeout 有效时长（秒）
     */
    public static void putPermissionParam(String id, Map<String, Object> param, int timeout) {
        // Values pass through JSON, so getPermissionParam returns them in the types the JSON
        // parser produces, which are not necessarily the types that were put in.
        cache.put(id, SerializationUtils.toJsonString(param), timeout);
    }

    /**
     * 取链接的权限参数
     *
     * @param id 链接标识
     * @return 权限参数（可修改）；没有或已失效时为空 Map
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getPermissionParam(String id) {
        // A fresh map on every call lets callers change the result without touching the cached
        // text.
        Map<String, Object> param = new HashMap<>(8);
        if (StringUtils.isBlank(id)) {
            return param;
        }
        Object json = cache.get(id);
        if (json == null || StringUtils.isBlank(json.toString())) {
            return param;
        }
        try {
            Map<String, Object> stored = SerializationUtils.fromJsonString(json.toString(), Map.class);
            if (stored != null) {
                param.putAll(stored);
            }
        } catch (RuntimeException e) {
            // A malformed entry is logged and read as an empty map instead of throwing to the
            // caller.
            log.error("permission param of " + id + " is not json: " + json, e);
        }
        return param;
    }

    /**
     * 删除链接的权限参数（一次性链接用过后删除）
     *
     * @param id 链接标识
     */
    public static void removePermissionParam(String id) {
        if (StringUtils.isNotBlank(id)) {
            cache.remove(id);
        }
    }
}
