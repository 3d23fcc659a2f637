// 平台替身：打印服务（指挥打印代理的打印服务器）：在内存里记下给它的打印任务、注册的打印服务及其打印机与配置、单据打印次数、打印结果，按这些应答。
package kd.bos.host.print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

public class HostPrintService {

    /** 新任务的状态：待打印；打印代理回报别的状态后不再列出 */
    public static final String PENDING = "0";

    private final Map<String, Map<String, Object>> jobs = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> services = new ConcurrentHashMap<>();
    private final Map<String, Integer> printCounts = new ConcurrentHashMap<>();
    private final Map<String, String> results = new ConcurrentHashMap<>();
    /** 结果文件为临时文件的打印结果所在：任务 id -> 结果 JSON，结果文件 id -> 任务 id */
    private final DistributeSessionlessCache prtCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("CachePrtRegion", new DistributeCacheHAPolicy(true, true));

    /** 交给打印代理的任务（含 accountId、serviceId）；无 jobId 时给一个，无 status 时为待打印；返回 jobId */
    public synchronized String addPrintJob(Map<String, Object> job) {
        Map<String, Object> j = new HashMap<>(job);
        j.putIfAbsent("jobId", UUID.randomUUID().toString());
        j.putIfAbsent("status", PENDING);
        jobs.put(j.get("jobId").toString(), j);
        return j.get("jobId").toString();
    }

    public synchronized List<Map<String, Object>> getPrintJobs(String accountId, String serviceId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> j : jobs.values()) {
            if (same(accountId, j.get("accountId")) && same(serviceId, j.get("serviceId")) && PENDING.equals(j.get("status"))) {
                list.add(new HashMap<>(j));
            }
        }
        return list;
    }

    public synchronized boolean updateStatus(String jobId, String status) {
        Map<String, Object> j = jobId == null ? null : jobs.get(jobId);
        if (j == null) {
            return false;
        }
        j.put("status", status);
        return true;
    }

    /** 单据（表单 + 主键）的打印次数加一 */
    public boolean UpdatePrintCount(String pkId, String formId, String billTypeId) {
        if (blank(pkId) || blank(formId)) {
            return false;
        }
        printCounts.merge(formId + "/" + pkId, 1, Integer::sum);
        return true;
    }

    /** 以给出的 serviceId（没有时新给一个）注册打印服务，返回其 id；无账套时为 null */
    public String registerService(String accountId, String serviceId, String serviceName) {
        if (blank(accountId)) {
            return null;
        }
        String id = blank(serviceId) ? UUID.randomUUID().toString() : serviceId;
        Map<String, Object> s = services.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
        s.put("id", id);
        s.put("accountId", accountId);
        s.put("serviceName", serviceName == null ? "" : serviceName);
        return id;
    }

    public boolean syncPrinter(String serviceId, Map<String, String> printers) {
        Map<String, Object> s = serviceId == null ? null : services.get(serviceId);
        if (s == null || printers == null) {
            return false;
        }
        s.put("printers", new HashMap<>(printers));
        return true;
    }

    public boolean syncConfig(String accountId, String serviceId, Map<String, String> config) {
        Map<String, Object> s = serviceId == null ? null : services.get(serviceId);
        if (s == null || config == null || !same(accountId, s.get("accountId"))) {
            return false;
        }
        s.put("config", new HashMap<>(config));
        return true;
    }

    /** 打印完成：记下结果 JSON（userId、formId、appId、diskType、attach[attachId,filePath,fileName]）；临时的写入缓存 */
    public void saveTaskResult(String taskId, String resultJson, boolean temp) {
        if (!temp) {
            results.put(taskId, resultJson);
            return;
        }
        prtCache.put(taskId, resultJson);
        for (Object a : JSON.parseObject(resultJson).getJSONArray("attach")) {
            prtCache.put(((Map<?, ?>) a).get("attachId").toString(), taskId);
        }
    }

    public String getPrtTaskResult(String taskId) {
        return results.get(taskId);
    }

    private static boolean same(String a, Object b) {
        return a == null ? b == null : a.equals(b == null ? null : b.toString());
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
