// 平台替身：分布式缓存的高可用策略（本机内存缓存只记下这两个开关）。
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    private final boolean first;
    private final boolean second;

    public DistributeCacheHAPolicy(boolean first, boolean second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public String toString() {
        return "DistributeCacheHAPolicy(" + first + "," + second + ")";
    }
}
