/*
 * Fetches print task results, from the distributed cache region CachePrtRegion for temporary files
 * or from the PrintService BOS service otherwise. The JSON is deserialized into PrtTaskResult.
 * loopGetPrtResult builds on getPrtResult: it maps a result file id to its task id through the
 * same cache. It then polls every 200 ms until that task's result lists the file or the wait runs
 * out.
 */
package kd.bos.svc.util.print;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 取打印任务的结果。结果文件为临时文件的结果由打印服务写入分布式缓存区域 CachePrtRegion（任务 id -> 结果 JSON，结果文件 id -> 任务 id），
 * 其他结果由打印服务保存，按任务 id 向它取。
 */
public class PrtTaskResultServiceHelper {

    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("CachePrtRegion", new DistributeCacheHAPolicy(true, true));

    /** 轮询间隔（毫秒） */
    private static final long LOOP_INTERVAL = 200L;

    private PrtTaskResultServiceHelper() {
    }

    /**
     * @param taskId     打印任务 id
     * @param tempAttach 结果文件是否为临时文件
     * @return 结果；没有时为 null
     */
    public static PrtTaskResult getPrtResult(String taskId, boolean tempAttach) {
        if (StringUtils.isBlank(taskId)) {
            return null;
        }
        // Either source may return any object, and its toString is taken as the JSON text; null
        // from either source gives a null result.
        Object json = tempAttach ? cache.get(taskId)
                : DispatchServiceHelper.invokeBOSService("PrintService", "getPrtTaskResult", taskId);
        return json == null ? null : SerializationUtils.fromJsonString(json.toString(), PrtTaskResult.class);
    }

    /**
     * 单张图片由打印服务异步生成：在 waitMs 毫秒内轮询缓存，直到有含此文件的结果
     *
     * @param attachId 结果文件 id
     * @param waitMs   最长等待（毫秒）
     * @return 结果与其中的该文件；等不到时文件（或结果）为 null
     */
    public static Tuple<PrtTaskResult, PrtTaskResult.Attach> loopGetPrtResult(String attachId, long waitMs) {
        // The deadline is fixed once, so time spent in cache and deserialization calls counts
        // against waitMs.
        long deadline = System.currentTimeMillis() + waitMs;
        while (true) {
            Object taskId = cache.get(attachId);
            PrtTaskResult result = taskId == null ? null : getPrtResult(taskId.toString(), true);
            if (result != null) {
                for (PrtTaskResult.Attach attach : result.getAttach()) {
                    if (StringUtils.equals(attachId, attach.getAttachId())) {
                        return new Tuple<>(result, attach);
                    }
                }
            }
            // The loop stops when another sleep would pass the deadline. With waitMs 500 it checks
            // at 0, 200 and 400 ms, and at 400 ms, 600 > 500 ends it; a waitMs below 200 gives a
            // single check.
            if (System.currentTimeMillis() + LOOP_INTERVAL > deadline) {
                // The last result is returned even without the file, so the caller can tell a
                // known task from a missing one.
                return new Tuple<>(result, null);
            }
            try {
                Thread.sleep(LOOP_INTERVAL);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and gives up waiting at once.
                Thread.currentThread().interrupt();
                return new Tuple<>(result, null);
            }
        }
    }
}
