/*
 * Produces WPS private-deployment preview and edit links, and serves the file information the WPS
 * server later fetches by id. Each link request first builds a FileInfoRsp JSON holding file
 * metadata, a prepared download URL, the user's permission and an optional watermark. It stores
 * that JSON in a shared distributed cache under an EDIT or PREVIEW key prefix, then calls the WPS
 * open API with a WPS-4 HMAC-SHA256 signature to get the link. getFileInfoById reads the cached
 * JSON back for the callback and refreshes its expiry, so generation must come before the
 * callback. saveFile works out the next version number before saving.
 */
package kd.bos.svc.attachment.wps.pri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kd.bos.attachment.util.AttachmentCommonUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.CustomParam;
import kd.bos.form.attachment.util.AttachmentPreviewUtil;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.form.attachment.util.SupportPreviewTypeConstant;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.svc.attachment.preview.WpsPreviewHandle;
import kd.bos.svc.attachment.preview.WpsPreviewInfo;
import kd.bos.svc.attachment.wps.pri.dto.FileInfoRsp;
import kd.bos.svc.attachment.wps.pri.dto.User;
import kd.bos.svc.attachment.wps.pri.dto.Watermark;
import kd.bos.svc.attachment.wps.pri.dto.WpsFileInfo;
import kd.bos.svc.attachment.wps.pri.sign.HMacUtils;
import kd.bos.url.UrlService;
import kd.bos.util.HttpClientUtils;
import kd.bos.web.actions.utils.AttachmentUtil;
import kd.bos.web.actions.utils.FilePathUtil;

/**
 * 私有化部署情况下的在线预览或编辑，利用WPS的API获取预览或编辑路径。
 */
public class WpsPrivateHandle extends WpsPreviewHandle {

    private static final Log log = LogFactory.getLog(WpsPrivateHandle.class);
    /**
     * Distributed cache shared by all methods here: it holds callback file info under EDIT or
     * PREVIEW plus the file id, and temp-file version counters under version plus the id; every
     * put sets an expiry.
     */
    private static final DistributeSessionlessCache wpsPrivateCallbackFileInfo = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("wpsPrivateCallbackFileInfo", new DistributeCacheHAPolicy(true, true));


    public static Map<String,Object> createWpsPreViewResult(String path) throws Exception {
        return createWpsPreViewResult(path,new Watermark());
    }


    /**
     * The result holds status, url, support and, on success, token. The NOTSUPPORT sentinel sets
     * status to error and support to false and adds no token, while an empty URL from the API call
     * still leaves status at success.
     */
    public static Map<String,Object> createWpsPreViewResult(String path,Watermark watermark) throws Exception {
        String wpsPreviewUrl = getPreviewUrlForWpsPrivate(path,watermark);
        Map<String,Object> resultMap = new HashMap<>(2);
        resultMap.put("status","success");
        resultMap.put("url",wpsPreviewUrl);
        resultMap.put("support",true);
        if("NOTSUPPORT".equals(wpsPreviewUrl)){
            resultMap.put("status","error");
            resultMap.put("support",false);
        }else{
            resultMap.put("token",AttachmentCommonUtils.getWpsJwtToken(true));
        }
        return resultMap;
    }


    /**
     * 获取wps私有化预览地址。
     * 处理逻辑：
     * 1.根据path获取对应的文件信息
     * 2.通过id、userId、userName等信息生成对应的文件信息id
     * 3.调用wps预览地址接口，获取预览地址并返回。
     */
    public static String getPreviewUrlForWpsPrivate(String path,Watermark watermark) throws Exception {
        WpsPreviewInfo wpsPreviewInfo = queryBillFillMapping(path);
        String fileName = wpsPreviewInfo.getName();
        log.debug("createPreviewUrlForWpsPrivate get filename is:" + fileName);
        // The extension is the text after the last dot, and a name with no dot yields the whole
        // name; report.DOCX gives DOCX, which the support check matches case-insensitively.
        String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);

        if (!supportPreviewForWpsPrivate(fileExt)) {
            return "NOTSUPPORT";
        }
        // Preview mode: the cached file info is read-only and may carry the watermark.
        String fileId = generateFileInfoForWps(wpsPreviewInfo,false,watermark);
        String fileType = getWpsFileType(fileExt);
        return getPreViewUrlForWpsPrivate(fileId, fileType);
    }

    /**
     * 获取wps私有化在线编辑的地址
     */
    public static String getEditUrlForWpsPrivate(String url, String rootPageId) throws Exception {
        return getEditUrlForWpsPrivate(url,rootPageId,true);
    }

    /**
     * With edit false, this path produces a read-only link with isPreview=1 and read permission.
     */
    public static String getEditUrlForWpsPrivate(String url, String rootPageId, Boolean edit) throws Exception {
        log.debug("getEditUrlForWpsPrivate param url is:" + url);

        String path = UrlUtil.getParam(url,"path");
        path = FilePathUtil.dealPath(URLDecoder.decode(path,"UTF-8"),"attach");
        log.debug("getEditUrlForWpsPrivate path is:" + path);
        // Only the first occurrence is replaced, so //a/b.docx becomes /a/b.docx before the
        // lookup.
        if(path.startsWith("//")){
            path =  path.replaceFirst("//","/");
        }
        WpsPreviewInfo wpsPreviewInfo = queryBillFillMapping(path);
        String fileName = wpsPreviewInfo.getName();
        log.debug("getEditUrlForWpsPrivate get filename is:" + fileName);

        String fileId = generateFileInfoForWps(wpsPreviewInfo,edit,new Watermark());
        String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
        String fileType = getWpsFileType(fileExt);
        // Temporary-file downloads are recognised by this URL fragment, and the flag is sent to
        // WPS as isTempFile.
        boolean isTempFile = path.contains("tempfile/download.do?configKey");
        String editUrl = getEditUrlForWps(fileId, fileType, edit, isTempFile);
        // The p parameter carrying rootPageId is appended only to a non-blank link; a blank result
        // from a failed API call is returned unchanged.
        if(StringUtils.isNotBlank(editUrl)){
            return editUrl + "&p=" + rootPageId;
        }

        return editUrl;
    }

    /**
     * 为新文件生成在线编辑器模式的编辑地址
     */
    public static String getNewFileEditUrl(String url,String rootPageId,String name,Integer size){
        //用来识别文件的ID
        String fileId = UUID.randomUUID().toString().replace("-", "");
        // The new file is registered in edit mode with the given URL and size before the link is
        // requested, so its info is already cached when WPS asks for it.
        WpsPreviewInfo wpsPreviewInfo = new WpsPreviewInfo(fileId,url,name,size);
        generateFileInfoForWps(wpsPreviewInfo,true,new Watermark());
        String fileExt = name.substring(name.lastIndexOf(".") + 1);
        String type = getWpsFileType(fileExt);
        // New files are always requested as editable temp files.
        String editUrl = getEditUrlForWps(fileId,type,true,true);
        if(StringUtils.isNotBlank(editUrl)){
            editUrl = editUrl + "&p=" + rootPageId;
        }
        return editUrl;
    }


    public static String saveFile(String identifyType, String fileName, InputStream in, String wId) throws IOException {
        return saveFile(identifyType,fileName, in, wId,null,false);
    }

    /**
     * Regular files take their version from the inherited updateFileVersion. Temp files keep their
     * own counter in the cache, which starts at 2 when none is stored and otherwise increments, so
     * a cached 3 gives 4. The counter is rewritten with a fresh 8-hour expiry.
     */
    public static String saveFile(String identifyType, String fileName, InputStream in, String wId,String customEditInfo,boolean isTempFile) throws IOException {
        int version = 1;
        if(!isTempFile){
            version = updateFileVersion(wId, "22");
        }else{
            String versionStr = (String) wpsPrivateCallbackFileInfo.get("version" + wId);
            if(StringUtils.isNotBlank(versionStr)){
                // A cached value that is not numeric would throw NumberFormatException.
                version = Integer.parseInt(versionStr) + 1;
            }else{
                version = 2;
            }
            wpsPrivateCallbackFileInfo.put("version" + wId,String.valueOf(version),8, TimeUnit.HOURS);
        }

        return saveFileAndSendMessage(identifyType,fileName, in, wId,version,customEditInfo);
    }

    /**
     * 生成wps需要的提供给回调用的文件信息，以便wps回调时根据id获取该文件信息。
     */
    private static String generateFileInfoForWps(WpsPreviewInfo wpsPreviewInfo,boolean isEdit,Watermark watermark) {

        // The custom parameters are read only to decide whether the generated JSON is logged.
        Map<String, String> customParameterFromCache = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
        RequestContext requestContext = RequestContext.get();
        String userId = requestContext.getUserId();
        String userName = requestContext.getUserName();
        String url = wpsPreviewInfo.getDownloadUrl();
        String fileId = wpsPreviewInfo.getId();

        // Creation and modification times are both set to the current second, and creator and
        // modifier are both the requesting user.
        int currentTime = AttachmentUtil.getSecondTimestamp();
        WpsFileInfo fileInfo = new WpsFileInfo();
        fileInfo.setId(fileId);
        fileInfo.setName(wpsPreviewInfo.getName());
        // toIntExact throws ArithmeticException if the size does not fit in an int.
        fileInfo.setSize(Math.toIntExact(wpsPreviewInfo.getSize()));
        int version = getCurrentFileVersion(fileId);
        fileInfo.setVersion(version);
        //是否只读
        fileInfo.setReadonly(!isEdit);
        fileInfo.setCreator(userId);
        fileInfo.setCreate_time(currentTime);
        fileInfo.setModifier(userId);
        fileInfo.setModify_time(currentTime);
        fileInfo.setPreview_pages(0);

        // Temp-file download URLs are only encrypted; other paths are encoded, expanded to a full
        // attachment URL and then encrypted.
        if(wpsPreviewInfo.getDownloadUrl() != null && wpsPreviewInfo.getDownloadUrl().contains("tempfile/download.do?configKey")){
            url = AttachmentServiceHelper.getEncreptURL(url);
        }else{
            url = AttachmentUtil.encodePath(url);
            url = AttachmentServiceHelper.getEncreptURL(UrlService.getAttachmentFullUrl(url));
        }
        // The isFromWps=1 marker is added to the download URL, and getReplaceUrl is then applied
        // with the read-only flag.
        url = AttachmentUtil.addDownloadSourceParam(url, "&isFromWps=1");
        url = AttachmentPreviewUtil.getReplaceUrl(url,"0",!isEdit);
        fileInfo.setDownload_url(url);

        User user = new User();
        user.setId(userId);
        user.setName(userName);
        // The user's permission follows isEdit: write for editing, read for preview.
        if(isEdit){
            user.setPermission("write");
        }else{
            user.setPermission("read");
        }

        // The watermark is attached only in preview mode and only when its value is not blank.
        if(!isEdit && StringUtils.isNotBlank(watermark.getValue())){
            fileInfo.setWatermark(watermark);
        }

        FileInfoRsp response = new FileInfoRsp(fileInfo,user);
        String result = SerializationUtils.toJsonString(response);
        // The full JSON is logged only when Attachment_LOG_EXT parses as true.
        if(Boolean.parseBoolean(customParameterFromCache.get("Attachment_LOG_EXT"))){
            log.debug("generateFileInfoForWps result is:" + result);
        }
        // Edit info stays cached for 8 hours and preview info for 5 minutes; the returned id is
        // the key that getFileInfoById looks up with the same prefixes.
        if(isEdit){
            wpsPrivateCallbackFileInfo.put("EDIT" + fileId,result,8,TimeUnit.HOURS);
        }else{
            wpsPrivateCallbackFileInfo.put("PREVIEW" + fileId,result,5,TimeUnit.MINUTES);
        }
        return fileId;
    }

    /**
     * 根据文件id生成预览url
     */
    private static String getPreViewUrlForWpsPrivate(String fileId,String fileType) {

        // pathAndUrl is the request target on the server, and path is the same route without
        // /open, used for signing; custom parameters are appended to both so the signed query and
        // the sent query stay identical.
        String pathAndUrl = "/open/api/preview/v1/files/" +fileId+ "/link?type=" +fileType+"&preview_mode=high_definition&isPrivate=1&isPreview=1&_w_tokentype=1";
        String path = "/api/preview/v1/files/" + fileId + "/link";
        String param = "type=" + fileType + "&preview_mode=high_definition&isPrivate=1&isPreview=1&_w_tokentype=1";
        String customParam = ParamUtil.getParamByType("2",true);
        if (StringUtils.isNotBlank(customParam)) {
            param += customParam;
            pathAndUrl += customParam;
        }
        return getPreviewOrEditUrl(path, param, pathAndUrl, true);

    }

    /**
     * 根据wps-私有化部署所提供的接口获取在线编辑地址。
     */
    private static String getEditUrlForWps(String fileId,String fileType,Boolean edit, boolean isTempFile) {
        String isPreview = "1";
        if(edit){
            isPreview = "0";
        }

        // isPreview is 0 for editing and 1 for read-only, and isTempFile is sent as 1 or 0.
        String tempFile = isTempFile ? "1" : "0";

        String pathAndUrl = "/open/api/edit/v1/files/" + fileId
                + "/link?type=" + fileType + "&isPrivate=1" + "&isPreview=" + isPreview + "&_w_tokentype=1" + "&isTempFile=" + tempFile;
        String path = "/api/edit/v1/files/" + fileId + "/link";
        String param = "type=" + fileType + "&isPrivate=1" + "&isPreview=" + isPreview + "&_w_tokentype=1" + "&isTempFile=" + tempFile;
        String customParam = ParamUtil.getParamByType("2",false);
        if (StringUtils.isNotBlank(customParam)) {
            param += customParam;
            pathAndUrl += customParam;
        }
        return getPreviewOrEditUrl(path, param, pathAndUrl, false);
    }

    /**
     * Signs a GET request, sends it to the WPS private server and returns the encrypted link from
     * data.link. It returns an empty string when the response is blank, when the code is not the
     * integer 200, or when data is not an object.
     */
    private static String getPreviewOrEditUrl(String path, String param, String pathAndUrl, boolean isPreview) {
        Map<String, String> config = ParamUtil.getWpsPrivateParam(isPreview);
        String accessKey = config.get("wpsPrivateAppId");
        String secretKey = config.get("wpsPrivateSecret");
        String serverUrl = config.get("wpsPrivateServerUrl");

        String url = serverUrl + pathAndUrl;

        if (StringUtils.isNotBlank(param)) {
            path += "?" + param;
        }
        // Strips an /open prefix so the signed path never carries it, even if a caller passes one.
        if (path.startsWith("/open")) {
            path = path.replace("/open", "");
        }

        String contentType = "application/json";
        // The date is an HTTP-style GMT timestamp in English. The one string feeds both the
        // signature and the Wps-Docs-Date header, so the two always match.
        DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = dateFormat.format(new Date());

        String signature = null;
        String method = "GET";
        try {
            // The string to sign joins WPS-4, the method, the path with its query, the content
            // type and the date with no separators.
            signature = HMacUtils.HMACSHA256("WPS-4" + method + path + contentType + date, secretKey);
        } catch (Exception e) {
            log.error("wps sign error", e);
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-type", contentType);
        headers.put("Wps-Docs-Date", date);
        headers.put("Wps-Docs-Authorization", String.format("WPS-4 %s:%s", accessKey, signature));

        Map<String, Object> bodyMap = new HashMap<>();
        String response = HttpClientUtils.get(url, headers, bodyMap);
        if (StringUtils.isBlank(response)) {
            log.error("wps private get response is empty");
            return "";
        }
        JSONObject jsonObject = JSON.parseObject(response);
        String previewUrl = "";
        // Only an integer code of exactly 200 counts as success.
        if (jsonObject.get("code") instanceof Integer && (Integer) jsonObject.get("code") == 200) {
            Object data = jsonObject.get("data");
            if (data instanceof JSONObject) {
                previewUrl = ((JSONObject) data).getString("link");
                // The link is rewritten with getReplaceUrl using flag 1 before it is encrypted.
                previewUrl = AttachmentPreviewUtil.getReplaceUrl(previewUrl, "1", isPreview );
                return AttachmentServiceHelper.getEncreptURL(previewUrl);
            }
        } else {
            log.error("get wps private edit or preview url error code:" + jsonObject.get("code") + ",and error info" + jsonObject.getString("msg"));
            return previewUrl;
        }
        return previewUrl;
    }


    /**
     * A preview value of 1 selects the PREVIEW entry, and any other value, including null, selects
     * EDIT. Each read writes the value back to extend its lifetime: 5 minutes for preview, 8 hours
     * for edit.
     */
    public static String getFileInfoById(String id,String preview) {
        String callbackInfo = null;
        boolean isPreview = StringUtils.equals(preview,"1");

        if(isPreview){
            callbackInfo = (String) wpsPrivateCallbackFileInfo.get("PREVIEW" + id);
            wpsPrivateCallbackFileInfo.put("PREVIEW" + id,callbackInfo,5,TimeUnit.MINUTES);
        }else{
            log.debug("start callback edit info");
            callbackInfo = (String) wpsPrivateCallbackFileInfo.get("EDIT" + id);
            wpsPrivateCallbackFileInfo.put("EDIT" + id,callbackInfo,8,TimeUnit.HOURS);
        }

        log.debug("wps private callback file info is:" + callbackInfo);
        return callbackInfo;
    }

    /**
     * 根据文件扩展名判断是否支持在线预览或编辑
     */
    private static boolean supportPreviewForWpsPrivate(String fileType) {
        // Matches case-insensitively against the configured list of supported extensions.
        for (String type : SupportPreviewTypeConstant.wpsPrivateSupportPreview) {
            if (type.equalsIgnoreCase(fileType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据文件类型获取该文件在wps中的类型
     */
    private static String getWpsFileType(String fileExt) {
        // Returns the key of the first mapping set that contains the lower-cased extension; an
        // unknown extension falls back to w, and the edit paths rely on this because they skip the
        // support check.
        for(Map.Entry<String,Set<String>> entry : SupportPreviewTypeConstant.wpsPrivateFileTypeMapping.entrySet()){
            if(entry.getValue().contains(fileExt.toLowerCase(Locale.ENGLISH))){
                return entry.getKey();
            }
        }
        return "w";
    }
}
