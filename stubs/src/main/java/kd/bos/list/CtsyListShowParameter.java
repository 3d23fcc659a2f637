// 平台替身：跨租户列表的打开参数：随机串 ctsynonce 对应的 "租户编码,账套"，存于宿主缓存区域 ctsynonce。
package kd.bos.list;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;

public final class CtsyListShowParameter {

    private CtsyListShowParameter() {
    }

    /** 随机串对应的 "租户编码,账套"，没有（或已过期）为 null */
    public static String getCtsynonceVal(String ctsynonce) {
        Object val = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("ctsynonce", new DistributeCacheHAPolicy(true, true)).get(ctsynonce);
        return val == null ? null : val.toString();
    }
}
