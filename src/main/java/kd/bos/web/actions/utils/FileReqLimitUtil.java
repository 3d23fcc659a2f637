/*
 * Throttles file requests per user through a distributed cache: request counts per second, minute,
 * hour and day come from a system parameter, and total bytes per minute come from a limit value.
 * Each counter is a cache key built from tenant, check key, user and a time-bucket string, with an
 * expiry equal to the bucket width, so a new bucket starts a fresh counter. Counter keys are
 * tracked in a per-setting list so that a changed parameter deletes the old counters. When a size
 * limit is exceeded, one of the writeOverMaxSize methods sends a JSON error with status and
 * description fields.
 */
package kd.bos.web.actions.utils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.web.DispatchServiceHelper;

import org.apache.commons.lang3.time.DateFormatUtils;

public class FileReqLimitUtil {
    /**
     * Distributed cache holding counters, stored settings and key lists shared by all callers of
     * this class.
     */
    private static DistributeSessionlessCache redisCache = CacheFactory
            .getCommonCacheFactory().getDistributeSessionlessCache("FileReqLimitUtil", new DistributeCacheHAPolicy(true, true));
    private static Log log = LogFactory.getLog(FileReqLimitUtil.class);
    private static final String LIMIT_COUNT_ALLKEY = "limit:count:allkey:";
    private static final String ERROR = "error";
    private static final String BOS_ATTACHMENT = "bos-attachment";
    private static final String STATUS = "status";
    private static final String DESCRIPTION = "description";

    /**
     * Returns true when the request-count limit is exhausted; only "download" and "uploadFile" are
     * checked, and any other key yields false.
     */
    public static boolean checkLimitReq(String checkKey, int fileSize) {
        boolean flag = false;
        if ("download".equals(checkKey)) {
            flag = checkReqCountLimit(checkKey);
        } else {
            if ("uploadFile".equals(checkKey)) {
                flag = checkReqCountLimit(checkKey);
            }
            if (flag) {
                return true;
            }
        }
        return flag;
    }

    /**
     * 按分钟限制文件总大小
     */
    public static boolean checkTotalFileSize(HttpServletResponse response, String checkKey, long fileSize, long defaultLimitSize, String fileName, boolean fromAttachment) throws IOException {
        Long userId = RequestContext.get().getCurrUserId();

        // The system property "filesize.minute.limit", when set, overrides the caller's default
        // byte limit.
        long limitSize = Long.parseLong(System.getProperty("filesize.minute.limit",String.valueOf(defaultLimitSize)));
        // Minute bucket, so all sizes within the same clock minute add up under one key.
        String time = DateFormatUtils.format(new Date(), "yyyyMMddHHmm");
        String key = "limit:size:" + RequestContext.get().getTenantId() + ":" + checkKey + ":" + userId + ":" + time;
        // intern() gives equal key strings one lock object, so callers in this JVM with the same
        // key run this block one at a time.
        synchronized (key.intern()) {
            log.info("命中key : " + key + " ， checkLimitReq-------当前文件大小为 : " + fileSize + " ,总容量 ： " + limitSize);
            if (redisCache.contains(key)) {
                // The new size is added to the running total and stored before the comparison, so
                // later calls in the same minute count it as well.
                fileSize += Long.parseLong((String)redisCache.get(key));
            }
            redisCache.put(key, String.valueOf(fileSize), 60);
            log.info("checkLimitReq-------此时间 ( " + time + " ) 剩余上传容量为 : " + (limitSize - fileSize));
            // Example: with a 10 MB limit, 6 MB then 5 MB in one minute gives 11 MB, so the second
            // call writes an error and returns false.
            if (fileSize > limitSize && fromAttachment) {
                writeOverMaxSize(response, fileSize, limitSize);
                return false;
            }

            if (fileSize > limitSize && !fromAttachment) {
                writeOverMaxSize(response, fileName, fileSize, limitSize);
                return false;
            }

            return true;
        }
    }

    public static void writeOverMaxSize(HttpServletResponse response, long size, long maxSize) throws IOException {
        Map<String, Object> result = new HashMap();
        // Converts bytes to MB with two decimals, rounding half up, e.g. 5242880 bytes gives 5.00.
        BigDecimal sizeMB = (new BigDecimal(size)).divide(new BigDecimal(1048576), 2, RoundingMode.HALF_UP);
        BigDecimal maxSizeMB = (new BigDecimal(maxSize)).divide(new BigDecimal(1048576), 2, RoundingMode.HALF_UP);
        String msg = String.format(ResManager.loadKDString("附件大小（%1$sMB）超过最大值（%2$sMB）限制，可前往公共设置-系统参数-附件图片参数-附件上传限制-附件上传大小限制或MC参数修改设置值。", "AttachmentAction_5", BOS_ATTACHMENT, new Object[0]), sizeMB, maxSizeMB);
        result.put(STATUS, ERROR);
        result.put(DESCRIPTION, msg);
        String jsonResult = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(response, jsonResult);
    }

    public static void writeOverMaxSize(HttpServletResponse response, String fileName, long size, long maxSize) throws IOException {
        Map<String, Object> result = new HashMap();
        // Goes through double and its decimal string before rounding to two places, e.g. 1572864
        // bytes gives 1.5 and then 1.50.
        double sizeMb = size / 1024.0D / 1024.0D;
        double maxSizeMb = maxSize / 1024.0D / 1024.0D;
        String msg = String.format(ResManager.loadKDString("%1$s大小(%2$sM)超过最大值(%3$sM)限制，可前往公共设置-系统参数-附件图片参数-图片限制-图片上传大小限制、 MC参数、设计器中图片字段的最大图片大小或上传控件的上传配置修改设置值。", "AttachmentAction_7", BOS_ATTACHMENT, new Object[0]), fileName, (new BigDecimal(Double.toString(sizeMb))).setScale(2, RoundingMode.HALF_UP), (new BigDecimal(Double.toString(maxSizeMb))).setScale(2, RoundingMode.HALF_UP));
        result.put(STATUS, ERROR);
        result.put(DESCRIPTION, msg);
        String jsonResult = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(response, jsonResult);
    }

    /**
     * 按系统参数限制上传、下载的请求次数
     */
    public static boolean checkReqCountLimit(String checkKey) {
        Map<String, String> setting =null;
        // Scopes every key to the current tenant and account, e.g. ":t1:a1:".
        String keyExt = ":" + RequestContext.get().getTenantId() + ":" + RequestContext.get().getAccountId() + ":";
        String fieldKey;
        if ("uploadFile".equals(checkKey)) {
            fieldKey = "uploadlimitcontent";
        } else {
            if (!"download".equals(checkKey)) {
                return false;
            }

            fieldKey = "downloadlimitcontent";
        }

        // The current setting string is reloaded on each call and compared with the copy kept in
        // the cache below.
        Object setStr = DispatchServiceHelper.invokeBOSService("SystemParamService", "loadPublicParameterFromCache", new Object[]{fieldKey});
        // Cache key of a JSON list with every counter key created under this setting, used to
        // delete those counters when the setting changes.
        String refKeys = "limit:count:allkey:" + fieldKey + keyExt;
        synchronized (refKeys.intern()) {
            String fieldRedisKey = fieldKey + keyExt;
            String oldSetStr = (String) redisCache.get(fieldRedisKey);
            // On the first call, or after the parameter value changes, all tracked counters are
            // removed so the new limits start from zero.
            if (oldSetStr == null || !oldSetStr.equals(setStr)) {
                String redisKeyList = (String) redisCache.get(refKeys);
                List<String> keyList = redisKeyList == null ? new ArrayList() : SerializationUtils.fromJsonStringToList(redisKeyList, String.class);
                String[] needDelKeys = new String[keyList.size()];
                keyList.toArray(needDelKeys);
                if (needDelKeys.length > 0) {
                    redisCache.remove(needDelKeys);
                }

                redisCache.remove(refKeys);
                redisCache.put(fieldRedisKey, String.valueOf(setStr));
            }
        }
        setting = new HashMap();
        // The setting is a JSON map whose keys name a period and whose values hold the allowed
        // count.
        if (StringUtils.isNotBlank(setStr)) {
            setting = SerializationUtils.fromJsonString(setStr.toString(), Map.class);
        }

        Long userId = RequestContext.get().getCurrUserId();

        for (Map.Entry<String, String> entry : setting.entrySet()) {
            String data;
            int timeoutSecond;
            // The bucket string's precision matches the expiry, e.g. second precision with 1
            // second, up to day precision with 86400 seconds.
            if ("secondlimit".equals(entry.getKey())) {
                data = DateFormatUtils.format(new Date(), "yyyyMMddHHmmss");
                timeoutSecond = 1;
            } else if ("minutelimit".equals(entry.getKey())) {
                data = DateFormatUtils.format(new Date(), "yyyyMMddHHmm");
                timeoutSecond = 60;
            } else if ("hourlimit".equals(entry.getKey())) {
                data = DateFormatUtils.format(new Date(), "yyyyMMddHH");
                timeoutSecond = 3600;
            } else {
                if (!"daylimit".equals(entry.getKey())) {
                    return false;
                }

                timeoutSecond = 86400;
                data = DateFormatUtils.format(new Date(), "yyyyMMdd");
            }

            Long limitCount = 0L;
            if (StringUtils.isNotBlank((CharSequence) entry.getValue())) {
                limitCount = Long.parseLong(entry.getValue());
            }

            // A blank or zero count disables the limit for that period.
            if (limitCount == 0L) {
                continue;
            }

            log.info("checkReqCountLimit-------limitCount次数为 : " + limitCount);
            // Key parts: scope, check key, user and bucket, e.g.
            // "limit:count:t1:a1:download:7:202401011230:".
            String key = "limit:count" + keyExt + checkKey + ":" + userId + ":" + data + ":";
            synchronized (key.intern()) {
                if (redisCache.contains(key)) {
                    // decr atomically lowers the stored remaining count; with a limit of 3 the
                    // values run 2, 1, 0, -1, so the fourth request in the bucket is refused.
                    long time = redisCache.decr(key);
                    log.info("命中key : " + key + " ， userId : " + userId + ", " + data + "内剩余请求次数为  " + time);
                    if (time < 0L) {
                        log.info("userId : " + userId + ", " + data + "内剩余请求次数小于0，请稍后再试");
                        return true;
                    }
                } else {
                    // The first request stores limit minus one as the remaining count, expiring at
                    // the end of the period.
                    redisCache.put(key, String.valueOf(limitCount - 1L), timeoutSecond);
                    String redisKeyList = (String) redisCache.get(refKeys);
                    List<String> keyList = redisKeyList == null ? new ArrayList() : SerializationUtils.fromJsonStringToList(redisKeyList, String.class);
                    ((List) keyList).add(key);
                    // Registers the new counter key so that a later setting change can delete it.
                    redisCache.put(refKeys, SerializationUtils.toJsonString(keyList));
                    log.info("userId : " + userId + ", 第一次请求，" + data + "内剩余请求次数为  " + (String) redisCache.get(key));
                }
            }
        }
        return false;
    }
}
