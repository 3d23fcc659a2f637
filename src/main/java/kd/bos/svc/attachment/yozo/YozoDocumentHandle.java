/*
 * Builds preview and edit links for attachments by posting requests to two configured document
 * servers. For preview, createYozoPreViewResult calls getPreviewUrl, which builds a
 * session-encrypted download URL, posts it to the preview server and reads viewUrl from the JSON
 * reply. For editing, both entry methods go through getEditUrl and requestYozoEditApi, which send
 * the download URL and a save callback URL to the edit server. saveDocument handles the save side:
 * it stores the returned stream as a temporary file and can announce it by message. The class
 * keeps no mutable state, and every failure ends in an empty URL.
 */
package kd.bos.svc.attachment.yozo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.attachment.util.AttachmentPreviewUtil;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.form.attachment.util.SupportPreviewTypeConstant;
import kd.bos.form.attachment.util.YozoPreviewConvertMapping;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.svc.attachment.preview.WpsPreviewHandle;
import kd.bos.svc.attachment.preview.WpsPreviewInfo;
import kd.bos.url.UrlService;
import kd.bos.util.HttpClientUtils;
import kd.bos.web.actions.utils.AttachmentUtil;
import kd.bos.web.actions.utils.FilePathUtil;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Inherits queryBillFillMapping from WpsPreviewHandle, which getEditUrlForYozo uses to look up the
 * file's name and id.
 */
public class YozoDocumentHandle extends WpsPreviewHandle {
    private static final Log log = LogFactory.getLog(YozoDocumentHandle.class);
    private static final String WO_API = "/api.do";

    private static final String FCS_API_PREVIEW = "/composite/httpfile";

    private static final String PICTURE_SUPPORT = "png,jpg,jpeg,gif,bmp";


    /**
     * Passes an empty map, so watermark.get("wmContent") is null and no watermark parameters are
     * sent.
     */
    public static Map<String, Object> createYozoPreViewResult(String fileName, String path) {
        return createYozoPreViewResult(fileName, path, new HashMap<>());
    }

    /**
     * Starts with success and support true, then overwrites both when the URL is blank. For
     * "a.png", getPreviewUrl returns "", so the result is status "error" and support false.
     */
    public static Map<String, Object> createYozoPreViewResult(String fileName, String path, Map<String, Object> watermark) {
        String yozoPreviewUrl = getPreviewUrl(fileName, path, watermark);
        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put("status", "success");
        resultMap.put("url", yozoPreviewUrl);
        resultMap.put("support", true);
        if (StringUtils.isBlank(yozoPreviewUrl)) {
            resultMap.put("status", "error");
            resultMap.put("support", false);
        }

        return resultMap;
    }

    private static String getPreviewUrl(String fileName, String path, Map<String, Object> watermark) {
        String address = ParamUtil.getYozoPreviewServerAddress();
        String requestUrl = address + FCS_API_PREVIEW;

        String response = "";
        // Takes the text after the last dot. If the name has no dot, lastIndexOf gives -1 and the
        // whole name is used as the extension.
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
        // Checks the lowercased extension against the comma-separated list by substring
        // containment.
        boolean isPicture = PICTURE_SUPPORT.contains(ext.toLowerCase(Locale.ENGLISH));
        if (isPicture) {
            //图片格式暂时不支持预览
            return "";
        }

        YozoPreviewConvertMapping mapping = YozoPreviewConvertMapping.getInstance();
        int convert = mapping.getConvertType(ext);
        try {
            // Builds the download URL in a fixed order: resolve the path, encrypt the session into
            // it, append the source marker, then apply the URL replacement.
            String downloadUrl = getDownloadUrl(path);
            downloadUrl = EncreptSessionUtils.encryptSession(downloadUrl);
            downloadUrl = AttachmentUtil.addDownloadSourceParam(downloadUrl, "&isFromYozo=1");
            downloadUrl = AttachmentPreviewUtil.getReplaceUrl(downloadUrl, "0", true);
            Map<String, Object> param = new HashMap<>();
            param.put("convertType", convert);
            param.put("fileUrl", downloadUrl);
            //是否允许打印
            param.put("isPrint", 1);
            // Adds watermark parameters only when the convert type is in the supported list and
            // wmContent is present. Size, colour and transparency are then copied even if they are
            // null.
            if (checkCanAddWatermark(convert) && null != watermark.get("wmContent")) {
                param.put("wmContent", watermark.get("wmContent"));
                param.put("wmSize", watermark.get("wmSize"));
                param.put("wmColor", watermark.get("wmColor"));
                param.put("wmTransparency", watermark.get("wmTransparency"));
            }
            // If the post throws, the error is logged and response stays "", so the method returns
            // "".
            response = HttpClientUtils.post(requestUrl, null, param);
        } catch (Exception e) {
            log.error("get yozo preview url failed:", e);
        }
        String previewUrl = "";
        if (StringUtils.isNotBlank(response)) {
            log.debug("get yozo previewUrl response is:" + response);
            //返回的是json格式数据{"errorcode":0,"message":"","data":{"viewUrl":""}}
            JSONObject jsonObject = JSON.parseObject(response);
            //errorcode为0表示成功，否则记下message，不给预览地址
            if (jsonObject.get("errorcode") instanceof Integer && (Integer)jsonObject.get("errorcode") == 0){
                // Gets here only when errorcode is an Integer equal to 0. A reply such as
                // {"errorcode":0,"data":{"viewUrl":"v"}} yields v after replacement; a data value
                // that is not an object leaves the result "".
                Object data = jsonObject.get("data");
                if (data instanceof JSONObject) {
                    previewUrl = ((JSONObject) data).getString("viewUrl");
                    previewUrl = AttachmentPreviewUtil.getReplaceUrl(previewUrl, "1", true);
                }
            }else{
                // Also reached when errorcode is missing or is not an Integer, such as the string
                // "0".
                log.error("get yozo preview url failed:" + jsonObject.get("message"));
            }
        }
        return previewUrl;
    }

    /**
     * @param convertType 格式类型
     * @description 根据格式类型，判断是否可以添加水印
     */
    private static boolean checkCanAddWatermark(int convertType) {
        // Scans the supported types linearly and returns on the first match.
        for (int type : SupportPreviewTypeConstant.yozoSupportWatermarkType) {
            if (type == convertType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the path parameter, URL-decodes it as UTF-8 and normalises it, then collapses a
     * leading "//" to "/". The path is then looked up as a stored file, whose name and id are
     * passed on.
     */
    public static String getEditUrlForYozo(String url, String rootPageId) throws Exception {
        log.debug("getEditUrlForYozo param url is:" + url);
        String path = UrlUtil.getParam(url, "path");
        path = FilePathUtil.dealPath(URLDecoder.decode(path, "UTF-8"), "attach");
        log.debug("getEditUrlForYozo path is:" + path);
        if (path.startsWith("//")) {
            path = path.replaceFirst("//", "/");
        }

        WpsPreviewInfo wpsPreviewInfo = queryBillFillMapping(path);
        String fileName = wpsPreviewInfo.getName();
        log.debug("getEditUrlForYozo get filename is:" + fileName);
        return getEditUrl(fileName, path, wpsPreviewInfo.getId(), rootPageId);
    }

    /**
     * Builds a WpsPreviewInfo from a random UUID with its hyphens removed (32 hex characters) and
     * passes that record's id as the file id. The url is used directly as the path.
     */
    public static String getNewEditUrlForYozo(String url, String rootPageId, String fileName, Integer size) {
        String fileId = UUID.randomUUID().toString().replace("-", "");
        WpsPreviewInfo wpsPreviewInfo = new WpsPreviewInfo(fileId, url, fileName, size);
        return getEditUrl(fileName, url, wpsPreviewInfo.getId(), rootPageId);
    }

    /**
     * Caches the stream for 2 * 60 * 60 = 7200 units as a temporary file. A message is sent only
     * when identifyType is not blank, and the method returns "ok" either way.
     */
    public static String saveDocument(String identifyType, String fileName, InputStream in, String fileId) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String tempUrl = cache.saveAsFullUrl(fileName, in, 2 * 60 * 60);
        if (StringUtils.isNotBlank(identifyType)) {
            MsgSendFactory.getSender().send(identifyType, SerializationUtils.toJsonString(AttachmentUtil.assembleParam(tempUrl, fileId)));
        }
        return "ok";
    }

    private static String getEditUrl(String fileName, String path, String fileId, String rootPageId) {
        // Always uses method 1, the only method for which requestYozoEditApi fills in the download
        // and callback parameters.
        String response = requestYozoEditApi(fileName, path, 1, fileId, rootPageId);
        if (StringUtils.isNotBlank(response)) {
            log.debug("get yozo edit response is:" + response);
            JSONObject jsonObject = JSON.parseObject(response);
            //errorCode为"0"且result为jsonObject时才能取到编辑地址
            if ("0".equals(jsonObject.get("errorCode"))) {
                // Here errorCode must equal the String "0", unlike the Integer check used for
                // preview replies. A blank response, any other code, or a result that is not an
                // object gives "".
                Object data = jsonObject.get("result");
                if (data instanceof JSONObject) {
                    String editUrl = ((JSONObject) data).getString("urls");
                    editUrl = AttachmentPreviewUtil.getReplaceUrl(editUrl, "1", false);
                    return editUrl;
                }
            }
        }
        return "";
    }

    /**
     * With any method other than 1, param holds only fileId.
     */
    private static String requestYozoEditApi(String fileName, String path, int method, String fileId, String rootPageId) {
        String response = "";
        Map<String, Object> param = new HashMap<>();
        param.put("fileId", fileId);
        if (method == 1) {
            String downLoadUrl;
            // Temporary-file URLs are used as they are. Other paths are resolved without
            // URL-encoding them first, unlike getDownloadUrl.
            if (path.contains("tempfile/download.do?configKey")) {
                downLoadUrl = path;
            } else {
                downLoadUrl = UrlService.getAttachmentFullUrl(path);
            }
            downLoadUrl = EncreptSessionUtils.encryptSession(downLoadUrl);
            downLoadUrl = AttachmentUtil.addDownloadSourceParam(downLoadUrl, "&isFromYozo=1");
            downLoadUrl = AttachmentPreviewUtil.getReplaceUrl(downLoadUrl, "0", false);

            param.put("userRight", 0);
            param.put("userId", RequestContext.get().getUserId());
            param.put("filePath", downLoadUrl);
            param.put("fileName", fileName);
            param.put("saveFlag", true);
            String domainUrl = UrlService.getDomainContextUrl();
            // For fileId abc and page p1, this gives
            // <domain>/attachment/v1/3rd/file/save?isYozo=1&fileId=abc&p=p1, which lets the save
            // request find the file and page.
            String callbackUrl = domainUrl + "/attachment/v1/3rd/file/save?isYozo=1&fileId=" + fileId + "&p=" + rootPageId;
            callbackUrl = EncreptSessionUtils.encryptSession(callbackUrl);
            param.put("callbackUrl", callbackUrl);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("params", param);
        params.put("method", method);
        // Wraps param as {"params":…,"method":…}, then removes JavaScript escapes and URL-encodes
        // the result in UTF-8. If encoding fails, the raw JSON is sent.
        String paramStr = SerializationUtils.toJsonString(params);
        try {
            //参数需要做encode编码
            paramStr = URLEncoder.encode(StringEscapeUtils.unescapeJavaScript(paramStr), "UTF-8");
        } catch (Exception e) {
            log.error("paramStr encode failed:", e);
        }
        Map<String, Object> finalParam = new HashMap<>();
        finalParam.put("jsonParams", paramStr);
        String address = ParamUtil.getYozoEditServerAddress();

        String requestUrl = address + WO_API;
        try {
            // If the post throws, the error is logged and "" is returned, which getEditUrl turns
            // into an empty edit URL.
            response = HttpClientUtils.post(requestUrl, null, finalParam);
        } catch (Exception e) {
            log.error("get yozo edit url failed:", e);
        }
        return response;
    }

    /**
     * Temporary-file URLs pass through unchanged. Other paths are URL-encoded before being
     * resolved, so "/a b.docx" becomes "%2Fa+b.docx".
     */
    private static String getDownloadUrl(String path) throws UnsupportedEncodingException {
        String downloadUrl;
        if (path.contains("tempfile/download.do?configKey")) {
            downloadUrl = path;
        } else {
            downloadUrl = UrlService.getAttachmentFullUrl(URLEncoder.encode(path, "utf-8"));
        }
        return downloadUrl;
    }
}
