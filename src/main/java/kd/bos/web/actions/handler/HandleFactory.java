/*
 * Picks the IAttachHandle that resolves a download request from a table of shared handler
 * instances built once at class load. A non-blank customAttachId wins. Otherwise the attachId's
 * decoded "@"-separated text, or its cached permission parameters, supply a key. Any blank,
 * missing or unknown key falls back to the default handler. The handlers are shared by all
 * requests, so they must not hold per-request state.
 */
package kd.bos.web.actions.handler;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * HandleFactory
 *
 */
public class HandleFactory {

    private static final String DEFAULT = "DEFAULT";

    /**
     * Keys are entity numbers or fixed names, matched against the key derived in getHandle.
     */
    private static Map<String, IAttachHandle> SERVICE_MAP = new HashMap<>();

    private static DistributeSessionlessCache redisCache;

    static {
        // Distributed cache read directly by attachId; it holds the permission parameters as JSON.
        redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("",
                new DistributeCacheHAPolicy(true, true));
        SERVICE_MAP.put("bos_exportlog", new ExportAttachHandle());
        SERVICE_MAP.put("bos_importlog", new ImportAttachHandle());
        SERVICE_MAP.put("report_export", new ReportExportHandle());
        SERVICE_MAP.put("print_attach", new PrintAttachHandle());
        SERVICE_MAP.put("customAttachService", new CustomAttachHandle());
        SERVICE_MAP.put(DEFAULT, new DafaultAttachHandle());
    }

    /**
     * getHandle
     *
     * @param request request
     * @return 返回对象
     * @throws KDException                  KD异常
     * @throws UnsupportedEncodingException 不支持编码异常
     */
    public static IAttachHandle getHandle(HttpServletRequest request)
            throws KDException, UnsupportedEncodingException {

        String customAttachId = request.getParameter("customAttachId");
        if (StringUtils.isNotBlank(customAttachId)) {
            return SERVICE_MAP.get("customAttachService");
        }

        String attachId = request.getParameter("attachId");
        String serviceKey = DEFAULT;

        if (StringUtils.isNotBlank(attachId)) {
            // 从缓存中获取本地日志权限数据
            String permissionParamJson = (String) redisCache.get(attachId);
            // encodeAttachId Base64-decodes the id, so an id that is not valid Base64 makes the
            // decoder throw IllegalArgumentException here.
            if (encodeAttachId(attachId)) {
                // base64加密处理
                attachId = new String(Base64.getDecoder().decode(attachId), "UTF-8");
                String[] arr = attachId.split("@");
                // Two or three parts are accepted, and the second is the key. "12@bos_importlog"
                // selects the import handler, "12@x@y" gives key "x" and falls back to default,
                // and "a@b@c@d" is rejected. Trailing empty parts are dropped by split.
                if (arr.length == 2 || arr.length == 3) {
                    serviceKey = arr[1];
                } else {
                    throw new KDException(new ErrorCode("parameter is illegal", ResManager
                            .loadKDString("参数不合法！", "AttachmentAction_12", "bos-webactions", new Object[0])),
                            new Object[0]);
                }
            } else {
                // Non-encoded ids need cached parameters; without them the request is refused.
                if (StringUtils.isBlank(permissionParamJson)) {
                    throw new KDException(new ErrorCode("NO Permission!",
                            ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions", new Object[0])),
                            new Object[0]);
                }
                Map<String, Object> permissionParam =
                        SerializationUtils.fromJsonString(permissionParamJson, Map.class);
                serviceKey = (String) permissionParam.get("logEntityNum");
            }
        }

        // A null logEntityNum, or any entity without its own handler, uses DEFAULT.
        if (!SERVICE_MAP.containsKey(serviceKey)) {
            serviceKey = DEFAULT;
        }
        return SERVICE_MAP.get(serviceKey);
    }

    /**
     * encodeAttachId
     *
     * @param attachId attachId
     * @return 返回Boolean
     */
    private static Boolean encodeAttachId(String attachId) {
        // A throwaway default handler, created only to reach the interface's default
        // encodeAttachId.
        IAttachHandle handle = new DafaultAttachHandle();
        return handle.encodeAttachId(attachId);
    }

}
