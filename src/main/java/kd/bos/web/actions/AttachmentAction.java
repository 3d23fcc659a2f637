/*
 * Serves the attachment endpoints: preview, single download, ranged video download, zipped batch
 * download, upload to permanent storage or to the temporary-file cache, and removal. Each public
 * entry point first hands requests recognised by CtsyActionDispatchServiceHelper to that helper.
 * Otherwise it resolves the file path through HandleFactory and runs permission, rate-limit, size
 * and file-name checks, then writes either a JSON status object or the file bytes to the response.
 * When a helper has already written an error, it throws a KDBizException carrying this instance's
 * returnErrorCode, and preview treats that as a silent stop. The shared static state is the
 * distributed cache that keeps mobile upload local ids and the logger.
 */
package kd.bos.web.actions;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.grapecity.documents.excel.Workbook;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.attachment.util.AttachExceptionHandler;
import kd.bos.attachment.util.AttachmentCommonUtils;
import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.decode.DecodeHandlerFactory;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.file.security.FileCheckResult;
import kd.bos.file.security.FileChecker;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileItemParser;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.config.FileServiceTenantConfig;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.utils.ExceptionUtil;
import kd.bos.fileservice.utils.FileTimeoutUtil;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.fileservice.utils.JsonUtil;
import kd.bos.fileservice.watermark.IWatermarkHandler;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.attachment.common.AttachmentKit;
import kd.bos.form.attachment.util.AttachmentPreviewUtil;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.form.attachment.util.SupportPreviewTypeConstant;
import kd.bos.form.watermark.common.WaterMarkKit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;
import kd.bos.service.attachment.PreviewCallBackService;
import kd.bos.service.attachment.extend.action.FileActionExtensionFactory;
import kd.bos.service.attachment.extend.permission.FilePermissionExtensionFactory;
import kd.bos.service.attachment.extend.permission.FilePermissionParam;
import kd.bos.service.attachment.extend.permission.FileTypeEnum;
import kd.bos.service.attachment.extend.permission.IFilePermissionExtension;
import kd.bos.service.attachment.extend.permission.PermissionResult;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.FileRecord;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.util.FileRecordUtil;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.svc.attachment.preview.WpsPreviewHandle;
import kd.bos.svc.attachment.service.KKFileViewPreviewService;
import kd.bos.svc.attachment.service.args.KKFileViewPreviewArgs;
import kd.bos.svc.attachment.service.impl.KKFileViewPreviewServiceImpl;
import kd.bos.svc.attachment.wps.pri.WpsPrivateHandle;
import kd.bos.svc.attachment.wps.pri.dto.Watermark;
import kd.bos.svc.attachment.wps.v3.WpsV3Handle;
import kd.bos.svc.attachment.yozo.YozoDocumentHandle;
import kd.bos.svc.util.FileHandlerUtil;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.FileNameUtils;
import kd.bos.util.FileUtils;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.handler.HandleFactory;
import kd.bos.web.actions.utils.AttachmentUtil;
import kd.bos.web.actions.utils.CtsyActionDispatchServiceHelper;
import kd.bos.web.actions.utils.EncryptDownloadUtil;
import kd.bos.web.actions.utils.FileOperationLog;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.bos.web.actions.utils.FilePremissionUtil;
import kd.bos.web.actions.utils.FileReqLimitUtil;
import kd.bos.web.actions.utils.FileUploadUrlUtil;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.io.IOUtils;

/**
 * Request handler whose public methods take the servlet request and response directly; the only
 * per-instance state is returnErrorCode, so one instance can serve many requests.
 */
@SdkPublic
public class AttachmentAction {
    /**
     * Marker substring that identifies temporary-file cache URLs: isTempFile looks for it, and
     * getPathfromTempDownloadUrl keeps the URL from this marker onwards as the relative path.
     */
    private static final String TEMPFILE_DOWNLOAD_DO_CONFIG_KEY = "tempfile/download.do?configKey";
    private static Log log = LogFactory.getLog(AttachmentAction.class);
    private static final String ERROR = "error";
    private static final String FILE_NAME = "fileName";
    private static final String BOS_WEBACTIONS = "bos-webactions";
    private static final String BOS_ATTACHMENT = "bos-attachment";
    private static final String USER_AGENT = "USER-AGENT";
    private static final String CONTENT_DISPOSITION = "Content-Disposition";
    private static final String CONTENT_LENGTH = "Content-Length";
    private static final String UTF_8 = "UTF-8";
    private static final String STATUS = "status";
    private static final String DESCRIPTION = "description";
    private static final String SUCCESS = "success";
    private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
    /**
     * Both spellings are looked for in the User-Agent; an agent containing either one gets the
     * quoted ATTACHMENT_FILENAME form of Content-Disposition instead of the filename* form.
     */
    private static final String ANDORID = "Andorid";
    private static final String ANDROID = "Android";
    /**
     * The quoted form is closed with a trailing quote by each caller, while the UTF-8 extended
     * form below is used bare with the percent-encoded name appended.
     */
    private static final String ATTACHMENT_FILENAME = "attachment;filename=\"";
    private static final String ATTACHMENT_FILENAME_UTF8 = "attachment;filename*=UTF-8''";
    /**
     * Key prefix for the mobile upload mapping from temp file id to the client's localId; the full
     * key is this prefix plus the id taken from the temp URL.
     */
    private static final String LOCAL_ID_KEY = "AttachmentAction:uploadFile:localIds:";
    /**
     * Substrings matched against the User-Agent by isIEBrowser; any one match counts as an
     * IE-family browser, and that keeps GBK text previews labelled GBK.
     */
    private static final String[] IEBrowserSignals = new String[]{"MSIE", "Trident", "Edge"};
    private static final String KINGDEEYUNPAN = "https://www.yunzhijia.com";

    // 图片扩展名字符串
    private static final String IMG_EXT = "bmp,gif,jpg,png,jpeg,dib,emf,jfif,jpe,rle,wmf,tif,pcx,tga,exif,fpx,svg,psd,cdr,pcd,dxf,ufo,eps,ai,raw,webp,avif";
    private static final String PDF_EXT = "pdf";

    /**
     * Distributed cache shared by all instances; in this class it is written only by the mobile
     * branch of uploadFile, to remember localIds for two hours.
     */
    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    /**
     * Attachment file service used for existence checks, preview, download, upload and delete;
     * spreadJsPreview and downloadAll also call the factory directly for some streams.
     */
    protected static FileService getFileService() {
        return FileServiceFactory.getAttachmentFileService();
    }

    private static KKFileViewPreviewService getKKFileViewPreviewService() {
        return new KKFileViewPreviewServiceImpl();
    }

    /**
     * Permission extension that checks read access before a download and registers new files after
     * an upload or temp save.
     */
    protected static IFilePermissionExtension getFilePermissionExtension() {
        return FilePermissionExtensionFactory.getFilePermissionExtension();
    }

    /**
     * Sentinel code that marks "the error response has already been written". preview compares it
     * by reference, so only exceptions built with this exact instance are swallowed; any other
     * code is rethrown.
     */
    private ErrorCode returnErrorCode = new ErrorCode("return", "do return");

    /**
     * Maps a file name to a response content type. A missing suffix, or one rejected by both the
     * built-in and custom extension lists, yields the BAD_EXT name; otherwise the suffix is looked
     * up and null comes back when no type is registered, and doPreview then skips the header
     * block.
     */
    private String getContentType(String fileName) {
        Optional<String> fileSuffix = getFileSuffix(fileName);
        if (!fileSuffix.isPresent()) {
            return PreviewParams.BAD_EXT.getEnumName();
        } else {
            boolean flag = FileUtil.isExtExist(fileSuffix.get());
            // The custom check receives the built-in result, so a custom extension list can allow
            // a suffix that FileUtil does not know.
            flag = AttachmentKit.isCustomExtExist(flag, fileSuffix.get());
            if (!flag) {
                return PreviewParams.BAD_EXT.getEnumName();
            }
        }
        Optional<String> fileContentType = FileContentTypeFactory.getFileContentTypeBySuffix(fileSuffix.get());
        return fileContentType.orElse(null);
    }

    /**
     * Returns the text after the last dot: "a.tar.gz" gives "gz" and ".env" gives "env", while
     * "readme" (no dot) and "name." (dot last) both give empty.
     */
    private Optional<String> getFileSuffix(String fileName) {
        int index = fileName.lastIndexOf('.');
        if (index < 0 || index == (fileName.length() - 1)) {
            return Optional.empty();
        }
        return Optional.of(fileName.substring(fileName.lastIndexOf('.') + 1));
    }

    /**
     * 文件预览
     */
    public void preview(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // A KDBizException with returnErrorCode means a JSON error is already in the response, so
        // it ends the request quietly; any other business error is rethrown with its code kept.
        try {
            if (CtsyActionDispatchServiceHelper.isCtsyRequest(request)) {
                CtsyActionDispatchServiceHelper.redirectHttpAction(request, response);
                return;
            }
            doPreview(request, response);
        } catch (KDBizException e) {
            if (e.getErrorCode() == returnErrorCode) {
                return;
            }
            throw new KDBizException(e, e.getErrorCode());
        }
    }

    private void doPreview(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The operation context is set on the current thread before the path lookup so that work
        // done during this request runs under the preview operation.
        setOperationContext("bos", "", "", "preview", "preview");
        request.setAttribute("permItem", "2NJ5VA7D2ONF");// 预览
        // Both lookups may write an error and throw the returnErrorCode exception, so nothing
        // after them runs for a bad path or a missing file name.
        String path = getPathFromRequest(request, response);
        String fileName = getFileName(request, response, path);
        String previewType = ParamUtil.getPreviewType();
        Optional<String> fileSuffix = getFileSuffix(fileName);
        Map<String, String> customParameterFromCache = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
        // SpreadJS rendering needs the SPREAD_JS_PREVIEW custom parameter to parse as true
        // (case-insensitive) and an xls or xlsx suffix in any letter case; otherwise the normal
        // converter is used.
        boolean spreadJsPreview = Boolean.parseBoolean(customParameterFromCache.get("SPREAD_JS_PREVIEW"))
                && fileSuffix.isPresent() && (fileSuffix.get().equalsIgnoreCase("xls")
                || fileSuffix.get().equalsIgnoreCase("xlsx"));
        // At most one of these flags is true because each compares the same previewType with a
        // different value. Later resets of previewType to "0" leave the flags as they are; they
        // only stop the "01" branch and change what dealPreviewResult sees.
        boolean yzjPreView = "1".equals(previewType);
        boolean customPreView = "5".equals(previewType);
        boolean wpsPreView = "21".equals(previewType);
        boolean yozoPreView = "4".equals(previewType);
        boolean wpsPrivatePreview = "22".equals(previewType);
        boolean onlyOfficePreview = "3".equals(previewType);
        String formId = request.getParameter("fId");

        // With no suffix the file is treated as supported; with a suffix, the exact-case
        // membership in the OnlyOffice list decides. A supported file always ends here with a JSON
        // reply, and an unsupported one drops to the generic preview as type "0".
        if (onlyOfficePreview) {
            // 后缀不在OnlyOffice支持的预览类型中时，不走OnlyOffice的预览
            boolean supportPreview = true;
            if (fileSuffix.isPresent()) {
                String fileExt = fileSuffix.get();
                supportPreview = Arrays.asList(SupportPreviewTypeConstant.onlyOfficeSupportPreview).contains(fileExt);
            }

            if (supportPreview) {
                String param = request.getParameter("onlyOfficeData");
                Map<String, Object> onlyOfficeResult = new HashMap<>(2);
                if (StringUtils.isNotBlank(param)) {
                    // The request carries the editor config as JSON; it is parsed into a map and
                    // signed as a JWT, and the token is returned to the page.
                    Map<String, Object> params = (Map<String, Object>) SerializationUtils.fromJsonString(param,
                            Map.class);

                    String key = ParamUtil.getOnlyOfficeJwtKey();

                    if (StringUtils.isNotBlank(key)) {
                        // The token expires one day after now: 1000 * 60 * 60 * 24 = 86,400,000 ms
                        // added to the current time.
                        String token = AttachmentCommonUtils.generateJWTByMapParameters(params, key, System.currentTimeMillis() + (1000L * 60 * 60 * 24), false);

                        onlyOfficeResult.put("status", "success");
                        onlyOfficeResult.put("token", token);
                        this.dealPreviewResult(response, onlyOfficeResult, previewType);

                        return;
                    }
                }
                // Without config data or without a configured JWT key, the reply is still success
                // with an empty token.
                onlyOfficeResult.put("status", "success");
                onlyOfficeResult.put("token", "");


                this.dealPreviewResult(response, onlyOfficeResult, previewType);

                return;
            } else {
                previewType = "0";
            }

        }
        // The handler's "support" entry decides: true sends its map as the preview reply, false
        // falls back to the generic preview as type "0". The same pattern repeats for the WPS and
        // Yozo blocks below.
        if (wpsPrivatePreview) {
            Watermark watermarkInfo = AttachmentUtil.getWatermarkForWpsPreview(formId);
            Map<String, Object> wpsPreviewResult = WpsPrivateHandle.createWpsPreViewResult(path, watermarkInfo);
            boolean support = (Boolean) wpsPreviewResult.get("support");
            if (support) {
                dealPreviewResult(response, wpsPreviewResult, previewType);
                return;
            }
            previewType = "0";
        }
        if (wpsPreView) {
            Watermark watermarkInfo = AttachmentUtil.getWatermarkForWpsPreview(formId);
            Map<String, Object> wpsPreviewResult;
            // The V3 handler and the older handler take different inputs; only the older one is
            // given the public WPS parameters from ParamUtil.
            if (ParamUtil.isWpsV3()) {
                wpsPreviewResult = WpsV3Handle.getPreviewResult(path, watermarkInfo);
            } else {
                wpsPreviewResult = WpsPreviewHandle.createWpsPreViewResult(path, ParamUtil.getWpsPublicParam(true), watermarkInfo);
            }
            boolean support = (Boolean) wpsPreviewResult.get("support");
            if (support) {
                dealPreviewResult(response, wpsPreviewResult, previewType);
                return;
            }
            previewType = "0";
        }
        if (yozoPreView) {
            Map<String, Object> watermarkForYozo = AttachmentUtil.getWatermarkForYozoPreview(formId);
            Map<String, Object> yozoPreviewResult = YozoDocumentHandle.createYozoPreViewResult(fileName, path, watermarkForYozo);
            boolean support = (Boolean) yozoPreviewResult.get("support");
            if (support) {
                dealPreviewResult(response, yozoPreviewResult, previewType);
                return;
            }
            previewType = "0";
        }
        Map<String, Object> result;
        String isFromCache = request.getParameter("isFromCache");
        String userAgent = request.getHeader(USER_AGENT);
        // The KKFileView service is used only when the type is still "01" and the suffix is one it
        // supports; every fallback above set the type to "0", so those requests always take the
        // else branch.
        KKFileViewPreviewService kkFileViewPreviewService = getKKFileViewPreviewService();
        if ("01".equals(previewType) && fileSuffix.isPresent() && kkFileViewPreviewService.isSupportFileType(fileSuffix.get())) {
            KKFileViewPreviewArgs previewArgs = new KKFileViewPreviewArgs(fileName, path, userAgent,
                    WaterMarkKit.getWaterMarkMap(fileName, formId, true));
            result = kkFileViewPreviewService.getPreviewResult(previewArgs);
        } else {
            // For cache-backed previews the path is encrypted first, and that same value is then
            // used for both the cached stream lookup and the preview call.
            path = tryEncryPath(request, path);
            Optional<InputStream> cacheInputStream = createCacheInputStream(request, path);
            result = getPreViewResult(path, cacheInputStream, fileName, ParamUtil.getYzjParam(), isFromCache,
                    yzjPreView, customPreView, spreadJsPreview, userAgent);
            // The returned flag says whether a watermark was applied; injectReponseCharset uses it
            // to serve watermarked text as PDF.
            boolean isAddWaterMark = WaterMarkKit.dealWaterMark(request, fileName, result, true);
            String contentType = getContentType(fileName);
            if (contentType != null) {
                // validateContentType writes the error and throws when the type is "false" or
                // "badExt", so the Content-Disposition header is only added for an accepted type.
                validateContentType(response, fileName, contentType);
                injectReponseCharset(request, response, result, isAddWaterMark, contentType);
                fileName = FileSecurityUtil.getSecurityHeader(fileName);
                // URLEncoder turns spaces into '+', and this inline header keeps that form, unlike
                // the download headers, which replace '+' with "%20".
                response.addHeader(CONTENT_DISPOSITION,  "inline;filename=\"" + URLEncoder.encode(fileName, UTF_8) + "\"");
            }
        }
        dealPreviewResult(response, result, previewType);
    }

    /**
     * Chooses the preview engine. Yzj or custom types go to the WPS-style file-service calls;
     * SpreadJS is tried next and kept only if it reports SPREADJS_SUCCESS; everything else,
     * including a failed SpreadJS attempt, goes to the standard converter with the same cached
     * stream.
     */
    private Map<String, Object> getPreViewResult(String path, Optional<InputStream> cacheInputStream,String fileName,Map<String,String> setting,String isFromCache,boolean yzjPreView,boolean customPreview,boolean spreadJsPreview,
                                                 String userAgent){
        if (yzjPreView || customPreview) {
            return preViewAboutYJZ(path, cacheInputStream.orElse(null), fileName,setting, isFromCache,userAgent);
        }
        if (spreadJsPreview){
            Map<String, Object> result = spreadJsPreview(path, cacheInputStream.orElse(null), isFromCache);
            if (result.get(PreviewParams.STATUS.getEnumName()).equals(PreviewParams.SPREADJS_SUCCESS.getEnumName())) {
                return result;
            }
        }
        return YunPanCovertPreview(path, cacheInputStream.orElse(null), fileName, isFromCache,userAgent);
    }

    /**
     * Converts a workbook to SpreadJS JSON. The source is the cached stream when isFromCache
     * parses as true, otherwise a fresh stream from the file service. On success the result holds
     * SPREADJS_SUCCESS and the JSON string; any failure gives ERROR with an error-info map and is
     * logged.
     */
    private Map<String, Object> spreadJsPreview(String path, InputStream cacheInputStream, String isFromCache) {
        Map<String, Object> result = new HashMap<>();
        InputStream inputStream = Boolean.parseBoolean(isFromCache) ? cacheInputStream : FileServiceFactory.getAttachmentFileService().getInputStream(path);
        try {
            Workbook workbook = new Workbook();
            workbook.open(inputStream);
            String json = workbook.toJson();
            result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.SPREADJS_SUCCESS.getEnumName());
            result.put(PreviewParams.RESULT.getEnumName(), json);
        } catch (Exception e) {
            Map<String, Object> resultMsg = ExceptionUtil.setErrorInfo(e.getMessage());
            result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
            result.put(PreviewParams.RESULT.getEnumName(), resultMsg);
            log.error("spreadJsPreview fail --- goto yunPanConvert", e);
        } finally {
            // 缓存的流还要给后面的预览用，只关文件服务的流
            if (inputStream != cacheInputStream) {
                FileSecurityUtil.safeClose(inputStream);
            }
        }
        return result;
    }

    /**
     * A KDException from the path handler is first offered to AttachExceptionHandler; if that
     * wrote a response, the returnErrorCode exception stops the request. Otherwise the path stays
     * "" and validatePath reports it as empty.
     */
    private String getPathFromRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String path = "";
        try {
            path = HandleFactory.getHandle(request).handler(request);
        } catch (KDException e) {
            if (AttachExceptionHandler.dealException(e, response)) {
                throw new KDBizException(e, returnErrorCode);
            }
        }
        validatePath(request, response, path);
        return path;
    }

    /**
     * Only text/plain needs charset handling taken from the preview result; any other type is set
     * as is.
     */
    private void injectReponseCharset(HttpServletRequest request,HttpServletResponse response,Map<String, Object> result,boolean hasWaterMark,String contentType) {
        if ("text/plain".equals(contentType)) {
            injectResponseCharsetIfContentTypeIsText(request,response,result,hasWaterMark);
        } else {
            response.setContentType(contentType);
        }
    }

    /**
     * Translates the detected charset into the label sent to the browser. GBK stays GBK only for
     * IE-family agents and becomes ANSI for others; UTF-16LE and UTF-16BE map to the UNICODE
     * labels; any other value, UTF-8 included, becomes UTF_8. With no charset in the result, no
     * content type is set here.
     */
    private void injectResponseCharsetIfContentTypeIsText(HttpServletRequest request,HttpServletResponse response,Map<String, Object> result,boolean hasWaterMark){
        String charset = (String) result.get(PreviewParams.CHARSET.getEnumName());
        if (StringUtils.isNotEmpty(charset)) {
            switch (charset) {
                case "GBK":
                    if (!isIEBrowser(request)) {
                        charset = PreviewParams.ANSI.getEnumName();
                    }
                    break;
                case "UTF-16LE":
                    charset = PreviewParams.UNICODE.getEnumName();
                    break;
                case "UTF-16BE":
                    charset = PreviewParams.UNICODE_BIG_ENDIAN.getEnumName();
                    break;
                default:
                    charset = PreviewParams.UTF_8.getEnumName();
                    break;
            }
            if (hasWaterMark) {
                response.setContentType("application/pdf;charset=" + charset);
            } else {
                response.setContentType("text/plain;charset=" + charset);
            }
        }
    }

    /**
     * Handles the two sentinel content types. Each writes a JSON error and throws the
     * returnErrorCode exception so preview stops without a second reply.
     */
    private void validateContentType(HttpServletResponse response,String fileName,String contentType) throws IOException{
        // 判断出来的contenttype是错的，就不请求了
        if ("false".equals(contentType)) {
            Map<String, Object> result = ExceptionUtil.setErrorInfo(ResManager.loadKDString("文件后缀名不存在",
                    "AttachmentAction_2", "bos-webactions"));
            dealResult(response, result);
            throw new KDBizException(returnErrorCode);
        }
        if ("badExt".equals(contentType)) {
            // The suffix in the message starts at the last dot: "a.exe" shows ".exe"; a name with
            // no dot shows in full, because Math.max(-1, 0) is 0.
            Map<String, Object> result = ExceptionUtil
                    .setErrorInfo(String.format(ResManager.loadKDString("文件类型不支持预览：%s", "AttachmentAction_3", "bos-attachment"),
                            fileName.substring(Math.max(fileName.lastIndexOf('.'), 0))));
            dealResult(response, result);
            throw new KDBizException(returnErrorCode);
        }
    }

    /**
     * Yzj and custom previews both go through the WPS-style file-service calls, with the yzj
     * settings map passed through unchanged; cached files use the stream already opened from the
     * temp cache.
     */
    private Map<String, Object> preViewAboutYJZ(String path, InputStream cacheInputStream, String fileName,Map<String,String> setting,
                                                String isFromCache,String userAgent) {
        log.info("kd.bos.web.actions.AttachmentAction.preViewAboutYJZ --- YzjConfig --- " + setting);
        Map<String, Object> result;
        if (Boolean.parseBoolean(isFromCache)) {
            result = getFileService().previewFromCacheWPS(fileName, path, userAgent, cacheInputStream,setting);
        } else {
            result = getFileService().previewWPS(fileName, path, userAgent,setting);
        }
        return result;
    }

    /**
     * Standard conversion preview; the cached variant is used only when isFromCache parses as
     * true, and the cached stream is then the source.
     */
    private Map<String, Object> YunPanCovertPreview(String path, InputStream cacheInputStream, String fileName,String isFromCache,
                                                    String userAgent) {
        Map<String, Object> result;
        if (Boolean.parseBoolean(isFromCache)) {
            result = getFileService().previewFromCache(fileName, path,userAgent, cacheInputStream);
        } else {
            result = getFileService().preview(fileName, path, userAgent);
        }
        return result;
    }

    /**
     * Cache-backed paths read the name from the temp cache entry, other paths take the last path
     * segment; an empty result is rejected with a JSON error.
     */
    private String getFileName(HttpServletRequest request, HttpServletResponse response,String path) throws IOException {
        String isFromCache = request.getParameter("isFromCache");
        String fileName;
        if (Boolean.parseBoolean(isFromCache)) {
            fileName = getFileNameFromCache(response, path);
        } else {
            fileName = getFileNameFromPath(path);
        }
        validateFileName(response, fileName);
        return fileName;
    }
    /**
     * Opens the cache entry only to read its stored name; the stream is closed straight away, and
     * createCacheInputStream fetches the entry again later for the content.
     */
    private String getFileNameFromCache(HttpServletResponse response,String path) throws IOException{
        Map<String, Object> fileInfoFromCache = getFileInfoFromCache(path);
        String errorInfo = (String) fileInfoFromCache.get(ERROR);
        if (StringUtils.isNotBlank(errorInfo)) {
            Map<String, Object> result = ExceptionUtil.setErrorInfo(errorInfo);
            dealResult(response, result);
            throw new KDBizException(returnErrorCode);
        }
        FileSecurityUtil.safeClose((InputStream) fileInfoFromCache.get("in"));
        return (String) fileInfoFromCache.get(FILE_NAME);
    }

    /**
     * Text after the last '/': "/a/b/report.pdf" gives "report.pdf", a path without '/' is
     * returned whole, and a trailing '/' gives "", which validateFileName then rejects.
     */
    private String getFileNameFromPath(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private void validateFileName(HttpServletResponse response,String fileName) throws IOException{
        if (StringUtils.isEmpty(fileName)) {
            Map<String, Object> result = ExceptionUtil
                    .setErrorInfo(ResManager.loadKDString("请求的path中未包含文件信息,文件名不存在", "AttachmentAction_1", "bos-webactions"));
            dealResult(response, result);
            throw new KDBizException(returnErrorCode);
        }
    }

    /**
     * Decides whether a mobile download URL may be fetched. It passes when the URL is blank, when
     * the checkuploadurl parameter is off, when no yzjurl parameter is set, or when the URL
     * matches the configured address or the KINGDEEYUNPAN constant; otherwise it writes the error
     * JSON and returns false.
     */
    private boolean checkDownloadUrl(HttpServletResponse response, String downloadUrl) throws IOException {
        if (StringUtils.isBlank(downloadUrl) || !getCheckuploadurl()) {
            return true;
        } else {
            String yzjUrl = this.getYZJUrl();
            if (StringUtils.isBlank(yzjUrl)) {
                return true;
            } else if (isSameHostUrl(downloadUrl, yzjUrl)) {
                return true;
            } else if (isSameHostUrl(downloadUrl, KINGDEEYUNPAN)) {
                return true;
            }else {
                String errorMsg = ResManager.loadKDString("附件上传域名校验不通过，系统不允许上传。", "AttachmentAction_6", "bos-attachment");
                writeErrorMessage(response, errorMsg);
                return false;
            }
        }
    }
    /**
     * 下载地址以允许的地址开头，且主机相同（只比前缀时，主机名以允许主机名开头的其它主机也会通过）
     */
    private static boolean isSameHostUrl(String downloadUrl, String allowedUrl) throws IOException {
        // The host comparison runs only when the prefix matches, so a URL that does not start with
        // the allowed address is never parsed here.
        return downloadUrl.startsWith(allowedUrl)
                && new URL(downloadUrl).getHost().equalsIgnoreCase(new URL(allowedUrl).getHost());
    }
    /**
     * Only cache-backed requests get an encrypted path; all other paths are returned unchanged.
     */
    private String tryEncryPath(HttpServletRequest request, String path) {
        String isFromCache = request.getParameter("isFromCache");
        if (Boolean.parseBoolean(isFromCache)) {
            path = EncreptSessionUtils.encryptSession(path);
        }
        return path;
    }
    /**
     * Unlike getFileNameFromCache, a cache error here is not written to the response; the result
     * is simply empty and later steps get a null stream.
     */
    private Optional<InputStream> createCacheInputStream(HttpServletRequest request,String path) throws IOException{
        String isFromCache = request.getParameter("isFromCache");
        if (Boolean.parseBoolean(isFromCache)) {
            Map<String, Object> fileInfoFromCache = getFileInfoFromCache(path);
            String errorInfo = (String) fileInfoFromCache.get(ERROR);
            if (StringUtils.isBlank(errorInfo)) {
                return Optional.of(((InputStream) fileInfoFromCache.get("in")));
            }
        }
        return Optional.empty();
    }
    /**
     * Uses kd.bos.util.StringUtils rather than the imported dataentity helper; a blank path writes
     * the JSON error and ends the request through the returnErrorCode exception.
     */
    private void validatePath(HttpServletRequest request,HttpServletResponse response,String path) throws IOException{
        if (kd.bos.util.StringUtils.isBlank(path)) {
            Map<String, Object> result = ExceptionUtil.setErrorInfo(
                    ResManager.loadKDString("path为空,不存在", "AttachmentAction_0", "bos-webactions"));
            dealResult(response, result);
            throw new KDBizException(returnErrorCode);
        }
    }

    /**
     * Deletes a stored preview by its "id" parameter and always answers with JSON: an error
     * description when the id is empty, the stack trace text when the removal throws, otherwise
     * success.
     */
    public void removeExcelPreview(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> result = new HashMap<>();
        String id = request.getParameter("id");
        if (StringUtils.isEmpty(id)) {
            result.put(STATUS, ERROR);
            result.put(DESCRIPTION, "the param(id) can not be null!");
        } else {
            try {
                getFileService().removePreview(id);
                result.put(STATUS, SUCCESS);
            } catch (Exception e) {
                result.put(STATUS, ERROR);
                result.put(DESCRIPTION, ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        final String jsonResult = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(response, jsonResult);

    }

    /**
     * Takes everything after the first "path=", URL-decodes it and normalises it as an attachment
     * path; "…download.do?path=%2Fa%2Fb.pdf" becomes "/a/b.pdf" before dealPath.
     */
    private String getPathfromDownloadUrl(String url) throws IOException {
        String path = StringUtils.substringAfter(url, "path=");
        path = URLDecoder.decode(path, UTF_8);
        path = FilePathUtil.dealPath(path, "attach");
        return path;
    }

    /**
     * Keeps the URL from the temp-file marker onwards:
     * "…/ctx/tempfile/download.do?configKey=k&id=1" becomes
     * "tempfile/download.do?configKey=k&id=1", which is then normalised like any attachment path.
     */
    private String getPathfromTempDownloadUrl(String url) throws IOException {
        String path = TEMPFILE_DOWNLOAD_DO_CONFIG_KEY + StringUtils.substringAfter(url, TEMPFILE_DOWNLOAD_DO_CONFIG_KEY);
        path = FilePathUtil.dealPath(path, "attach");
        return path;
    }

    /**
     * The sucess flag starts false and is set true only after a body has been fully handed to the
     * response; the finally block logs a download record or a failure app log from it, whichever
     * way the method exits.
     */
    public void download(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Boolean sucess = Boolean.FALSE;
        String fileName = "";
        try {
            if(CtsyActionDispatchServiceHelper.isCtsyRequest(request)) {
                CtsyActionDispatchServiceHelper.redirectHttpAction(request, response);
                return;
            }
            fileName = request.getParameter(FILE_NAME);
            request.setAttribute("permItem", "2NJ5XVVCMBCL");// 下载
            String path = HandleFactory.getHandle(request).handler(request);
            // Without an explicit fileName parameter, the last segment of the resolved path is
            // used, so "/x/y/plan.docx" gives "plan.docx".
            if (StringUtils.isBlank(fileName) && path != null) {
                fileName = path.substring(path.lastIndexOf('/') + 1);
            }
            // 检查下载限流
            if (FileReqLimitUtil.checkLimitReq("download", 0)) {
                writeErrorMessage(request, response, AttachmentUtil.getUploadOrDownloadLimitTips("downloadlimit"));
                return;
            }
            String type = request.getParameter("type");
            String id = request.getParameter("id");
            // A request without a path but with both type and id downloads a form attachment
            // looked up by id; its result becomes the success flag.
            if (StringUtils.isBlank(path) && StringUtils.isNotBlank(type) && StringUtils.isNotBlank(id)) {
                sucess = downloadFormAtt(id, type, request, response);
                return;
            }
            if (StringUtils.isBlank(path)) {
                writeErrorMessage(request, response, ResManager.loadKDString("参数错误：缺少path参数。", "AttachmentAction_17", "bos-webactions"));
                return;
            }
            // A missing file gives a plain message; third-party preview or edit callers also get
            // status 500 so their service sees a failure.
            if (!getFileService().exists(path)) {
                // 第三方预览或编辑的请求返回500状态码
                if (AttachmentUtil.isFrom3rdPreviewOrEdit(request)) {
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
                ActionUtil.writeResponseResult(response,
                        ResManager.loadKDString("附件不存在！", "AttachmentAction_13", "bos-webactions"));
                return;
            }

            // The permission extension checks the form id, app id and path; a denial writes its
            // message and ends the request before any headers are set.
            final FilePermissionParam filePermissionParam = new FilePermissionParam(request.getParameter("fId"),
                    request.getParameter("appId"), path, FileTypeEnum.ATTACHMENT, request);
            PermissionResult permissionResult = getFilePermissionExtension().checkPermission(filePermissionParam);
            if(!permissionResult.getHasPermission()){
                writeErrorMessage(request, response, permissionResult.getMsg());
                return;
            }

            String userAgent = request.getHeader(USER_AGENT);
            // Charset and octet-stream type are set before the encrypted, ranged and normal
            // branches so all of them share these headers.
            response.setCharacterEncoding(UTF_8);
            response.setContentType(APPLICATION_OCTET_STREAM);

            // The action extension may replace the download name, and getSecurityHeader then
            // produces the value used in the header.
            fileName = FileActionExtensionFactory.getFileActionExtension().getFileName(path, fileName);
            fileName = FileSecurityUtil.getSecurityHeader(fileName);
            String encryptPassword = request.getParameter("password");
            // A non-blank password sends the file through EncryptDownloadUtil instead of the plain
            // stream, and the method ends there.
            if (StringUtils.isNotBlank(encryptPassword)) {
                EncryptDownloadUtil.encryptDownLoad(request, response, path, fileName, encryptPassword, null);
                sucess = Boolean.TRUE;
                return;
            }
            // URLEncoder encodes spaces as '+', which are replaced with "%20" in all three forms,
            // so "my file.pdf" is sent as "my%20file.pdf". Android agents get the quoted name, WPS
            // edit requests (fileHeader=1) an unquoted name, and all others the UTF-8 extended
            // form.
            if (StringUtils.isNotBlank(userAgent) && (userAgent.contains(ANDORID) || userAgent.contains(ANDROID))) {
                response.addHeader(CONTENT_DISPOSITION, ATTACHMENT_FILENAME + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20") + "\"");
            } else if (checkIsWpsEdit(request)) {
                response.addHeader(CONTENT_DISPOSITION,  "attachment;filename=" +URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20"));
            } else {
                response.addHeader(CONTENT_DISPOSITION, ATTACHMENT_FILENAME_UTF8 + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20"));
            }

            String rangeString = request.getHeader("Range");

            // Only names ending exactly in "mp4" with a Range header take the partial-content
            // path; the whole file is first downloaded into memory, and breakpointContinuation
            // slices it.
            if (rangeString != null && fileName.endsWith("mp4")) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                getFileService().download(path, stream, userAgent);
                breakpointContinuation(request, response, stream);
                sucess = Boolean.TRUE;
                return;
            }

            doDownload(fileName, path, request, response, userAgent);
            sucess = Boolean.TRUE;
        } catch (KDException e) {
            log.error(e);
            // 第三方预览或编辑的请求返回500状态码
            if (AttachmentUtil.isFrom3rdPreviewOrEdit(request)) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            if (AttachExceptionHandler.dealException(e, response)) {
                return;
            }
            final Map<String, String> result = new HashMap<>();
            result.put(STATUS, ERROR);
            String jsonResult = SerializationUtils.toJsonString(result);
            ActionUtil.writeResponseResult(response, jsonResult);
        } finally {
        	doFileDownloadLog(sucess, request, fileName);
        }
    }
    /**
	 * 下载逻辑
	 *
	 * @param fileName
	 * @param path
	 * @param request
	 * @param response
	 * @param userAgent
	 * @throws IOException
	 */
    private void doDownload(String fileName, String path, HttpServletRequest request, HttpServletResponse response,
            String userAgent) throws IOException {
        // A request with source=preview sends "preview" in place of the User-Agent to the file
        // service and never gets a download watermark.
        boolean isFromYunPan = StringUtils.equals(request.getParameter("source"), "preview");
        userAgent = isFromYunPan ? request.getParameter("source") : userAgent;
        boolean fromOnlyOffice = AttachmentPreviewUtil.fromOnlyOfficeDownLoad(request);
        boolean isAddDownloadWaterMark = WaterMarkKit.isAddDownloadWaterMark(fileName, request, fromOnlyOffice);
        // A watermarked download has to materialise the file first; a plain one streams straight
        // from the file service after trying to set Content-Length.
        if (isAddDownloadWaterMark && !isFromYunPan) {
            doWatermark(path, userAgent, request, fileName, response);
        } else {
            tryAddContentLengthHeader(path, response);
            getFileService().download(path, response, userAgent);
        }
    }

    /**
     * Watermarks by copying the file to a uniquely named temp file, reading it back through
     * WaterMarkKit and streaming the result. The temp file is scheduled for removal after 2 * 60 *
     * 1000 = 120,000 ms, and every stream is closed in finally whether the copy succeeded or not.
     */
    private void doWatermark(String path, String userAgent, HttpServletRequest request, String fileName,
            HttpServletResponse response) throws IOException {
        FileOutputStream fileOutputStream = null;
        OutputStream out = null;
        InputStream tempInputStream = null;
        InputStream waterMarked = null;
        try {
            String tempFilePath = FileUtils.checkFileUrl(IWatermarkHandler.TEMP_DIR + "tempFile"
                    + UUID.randomUUID().toString().replace("-", ""));
            FileTimeoutUtil.removeFile(tempFilePath, null, 2 * 60 * 1000L);
            fileOutputStream = new FileOutputStream(tempFilePath);
            getFileService().download(path, fileOutputStream, userAgent);
            tempInputStream = new FileInputStream(tempFilePath);
            waterMarked = WaterMarkKit.addWaterMark(request, fileName, tempInputStream);
            // Content-Length is taken from available() on the watermarked stream, so it is exact
            // only if that stream reports its full remaining size.
            response.addHeader(CONTENT_LENGTH, String.valueOf(waterMarked.available()));
            out = response.getOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = waterMarked.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
            FileSecurityUtil.safeClose(fileOutputStream);
            FileSecurityUtil.safeClose(out);
            FileSecurityUtil.safeClose(waterMarked);
            FileSecurityUtil.safeClose(tempInputStream);
        }
    }

    /**
     * A size of zero or less, or a failed size lookup, leaves Content-Length unset; the download
     * still proceeds and the failure is only logged.
     */
    private void tryAddContentLengthHeader(String path, HttpServletResponse response) {
        try {
            long fileSize = getFileService().getFileSize(path);
            if (fileSize > 0L) {
                response.addHeader(CONTENT_LENGTH, fileSize + "");
            }
        } catch (Exception e) {
            log.error(e);
        }
    }
    
    /**
     * When no file name was resolved, the last segment of the "path" request attribute (if it is a
     * non-blank String) names the file in the log. Success writes an attachment log; failure
     * writes an app log tied to the fId form.
     */
    private void doFileDownloadLog(Boolean sucess, HttpServletRequest request, String fileName) {
    	Object path = request.getAttribute("path");
        if(StringUtils.isBlank(fileName) && path instanceof String && StringUtils.isNotBlank(path)) {
        	fileName = (String) path;
        	fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
        }
    	String entityNum = request.getParameter("fId");
    	if(sucess) {
    		FileOperationLog.getInstance().createAttachLog(request, fileName);
    	}else {
    		// 下载失败时记录应用日志
    		FileOperationLog.getInstance().createAppLog(entityNum, FileOperationLog.FileOperationEnum.DOWNLOAD_FAIL.getOpNameBridge(), FileOperationLog.FileOperationEnum.DOWNLOAD_FAIL.getOpDescFormatBridge(), fileName);
    	}
    }

    /**
     * Serves one byte range from an in-memory copy, whose available() equals its byte count.
     * "bytes=100-" runs from 100 to the last byte, and "bytes=100-199" ends at min(length - 1,
     * 199). For a 1000-byte file the latter gives Content-Length 100 and Content-Range "bytes
     * 100-199/1000" with status 206.
     */
    private void breakpointContinuation(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
            ByteArrayOutputStream outstream) throws Exception {
        InputStream in = new ByteArrayInputStream(outstream.toByteArray());

        long fileLength = in.available(); // 文件长度
        long start = 0; // 开始位置
        // 结束位置
        long end = fileLength - 1;
        long contentLength = 0; // 文件请求的文件大小
        String requestRange = "";
        String contentRange = "bytes ";
        BufferedInputStream bis = new BufferedInputStream(in);
        servletResponse.setHeader("Accept-Ranges", "bytes");
        String range = servletRequest.getHeader("Range");
        // 处理断点
        if (StringUtils.isNotBlank(range)) {
            // 206表⽰取内容部分⽽不是全部
            servletResponse.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
            // 去掉bytes=这层字符串后分割
            requestRange = range.replaceAll("bytes=", "");
            String[] split = requestRange.split("-");
            if (split.length == 1) {
                // 形如104857600-，只有开始位置
                start = Long.parseLong(split[0].trim());
            } else if (split.length > 1) {
                start = Long.parseLong(split[0].trim());
                long requestEnd = Long.parseLong(split[1].trim());
                end = Math.min(end, requestEnd);
            }
            // 该范围请求的大小
            contentLength = end - start + 1;
        }
        // 参数错误
        if (contentLength < 0) {
            throw new KDException(new ErrorCode("parameter is illegal",
                    ResManager.loadKDString("参数不合法！", "AttachmentAction_12", "bos-webactions")));
        }
        // 在响应头中设置断点续传内容返回范围信息方便⽤⼾⾃⼰计算
        contentRange = new StringBuffer(contentRange).append(start).append("-").append(end).append("/")
                .append(fileLength).toString();

        servletResponse.setHeader("Content-Length", String.valueOf(contentLength));
        servletResponse.setHeader("Content-Range", contentRange);
        servletResponse.setHeader("Content-Type", "video/mp4");
        bis.skip(start);

        OutputStream bos = new BufferedOutputStream(servletResponse.getOutputStream());
        try {
            long sumReadLen = 0L;
            byte[] bytes = new byte[8192];
            // A closed range copies full 8192-byte buffers while at least one full buffer remains,
            // then reads the remainder. For a length of 100 the loop never runs (0 <= 100 - 8192
            // is false) and a single 100-byte read follows. An open range copies until end of
            // stream.
            if (!range.endsWith("-")) {
                int len;
                while (sumReadLen <= contentLength - bytes.length) {
                    len = bis.read(bytes);
                    sumReadLen += len;
                    bos.write(bytes, 0, len);
                }
                if (sumReadLen <= contentLength) {
                    // 最后⼀次写⼊不够bytes⻓度
                    len = bis.read(bytes, 0, (int) (contentLength - sumReadLen));
                    bos.write(bytes, 0, len);
                }
            } else {
                int len;
                while ((len = bis.read(bytes)) != -1) {
                    bos.write(bytes, 0, len);
                }
            }
            bos.flush();
        } catch (Exception e) {
        } finally {
            // Closes the buffer, both input streams and the response stream together once the
            // range has been written or the copy has failed.
            IOUtils.close(outstream, in, bos, bis);
        }
    }

    /**
     * Looks up the attachment's stored path and fileName through the IAttachmentService BOS call
     * for the given type and id; a missing file writes the "not found" message (with 500 for
     * third-party callers) and returns false, otherwise the file is streamed and true returned.
     */
    private boolean downloadFormAtt(String id, String type, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        Map<String, Object> map = (Map<String, Object>) DispatchServiceHelper.invokeBOSService(IAttachmentService.class.getSimpleName(), "getAttachmentInfoById",
                new Object[]{AttachmentType.getTypeByValue(type), id});

        String path = map.get("path").toString();
        if (!getFileService().exists(path)) {
            // 第三方预览或编辑的请求返回500状态码
            if (AttachmentUtil.isFrom3rdPreviewOrEdit(request)) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            ActionUtil.writeResponseResult(response,
                    ResManager.loadKDString("附件不存在！", "AttachmentAction_13", "bos-webactions"));
            return false;
        }
        String fileName = map.get(FILE_NAME).toString();
        String userAgent = request.getHeader(USER_AGENT);
        response.setCharacterEncoding(UTF_8);
        response.setContentType(APPLICATION_OCTET_STREAM);
        fileName = FileSecurityUtil.getSecurityHeader(fileName);

        // Same header choice as download for Android agents, but this path has no WPS-edit
        // variant.
        if (StringUtils.isNotBlank(userAgent) && (userAgent.contains(ANDORID) || userAgent.contains(ANDROID))) {
            response.addHeader(CONTENT_DISPOSITION, ATTACHMENT_FILENAME + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20") + "\"");
        } else {
            response.addHeader(CONTENT_DISPOSITION, ATTACHMENT_FILENAME_UTF8 + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20"));
        }
        getFileService().download(path, response, userAgent);
        return true;
    }

    /**
     * Builds one zip from the files listed in the "fileInfo" JSON. It checks the rate limit and
     * form permission, resolves each URL to a path, skips expired temp files and files the caller
     * may not read, and stops at the first illegal name. Each file is copied, watermarked if
     * required, into a scratch directory; the zip is built (encrypted when a password is given),
     * streamed, and the directory removed.
     */
    public void downloadAll(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            if (CtsyActionDispatchServiceHelper.isCtsyRequest(request)) {
                CtsyActionDispatchServiceHelper.redirectHttpAction(request, response);
                return;
            }
        } catch (Exception e) {
            log.error("downloadAll ctsy dispatch failed", e);
        }
        // 检查下载限流
        if (FileReqLimitUtil.checkLimitReq("download", 0)) {
            writeErrorMessage(response, AttachmentUtil.getUploadOrDownloadLimitTips("downloadlimit"));
            return;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        String fId = request.getParameter("fId");
        String pageId = request.getParameter("pageId");
        // The bill key comes from the page id and is only used in the entity permission check
        // below.
        Object billPkId = FilePremissionUtil.genBillPkId(pageId);
        String date = dateFormat.format(new Date());
        String fileName = getDoloadAllZipFileName(fId, date);

        // When no earlier grant is found, a download permission check runs on the form. If that
        // check throws a KDException that AttachExceptionHandler does not write, hasPermission
        // stays TRUE and the download continues.
        boolean hasRight = FilePremissionUtil.tryGetHasRightValue(request);
        if (!hasRight) {
            Map<String, Object> param = new HashMap<>();
            param.put("permItem", "2NJ5XVVCMBCL");
            param.put("entityNum", fId);
            param.put("billPkId", billPkId);
            List<Map<String, Object>> refEntityList = new ArrayList<>();
            refEntityList.add(param);
            Boolean hasPermission = Boolean.TRUE;
            try {
                hasPermission = FilePremissionUtil.hasEntityPermission(refEntityList);
            } catch (KDException e) {
                if (AttachExceptionHandler.dealException(e, response)) {
                    return;
                }
            }
            if (!hasPermission) {
                writeErrorMessage(response, FilePremissionUtil.genNoPermissionTips(fId, "2NJ5XVVCMBCL"));
                return;
            }
        }

        // Each entry is expected to carry "url" and an optional display "name"; the list size only
        // pre-sizes the request list.
        List<Map<String, String>> fileInfoList = (List<Map<String, String>>) SerializationUtils
                .fromJsonString(request.getParameter("fileInfo"), ArrayList.class);
        List<BatchDownloadRequest.File> fileList = new ArrayList<>(fileInfoList.size());
        Map<String, String> urlMap = new HashMap<>();
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        for (Map<String, String> fileMap : fileInfoList) {
            String url = fileMap.get("url");
            String path = "";
            try {
                // A temp-file URL whose cache entry has expired is skipped; other URLs are
                // resolved from their "path=" parameter.
                if (isTempFile(url)) {
                    // 判断该文件是否还存在,如果不存在,就提示不支持下载过期的临时文件
                    if (!cache.exists(url)) {
                        continue;
                    }
                    path = getPathfromTempDownloadUrl(url);
                } else {
                    path = getPathfromDownloadUrl(url);
                }
            } catch (KDException e) {
                log.error(e);
                if (AttachExceptionHandler.dealException(e, response)) {
                    return;
                }
            }
            // verifyFilePermissions returns true on denial, so files the caller may not read are
            // dropped without any message.
            if(verifyFilePermissions(request , path)){
                continue;
            }
            String newSingleFileName = fileMap.get("name");
            // 检查文件名是否有非法字符
            String speSymbol = checkSpeSymbol(newSingleFileName, response);
            if (StringUtils.isNotBlank(speSymbol)) {
                writeErrorMessage(response, String.format(
                        ResManager.loadKDString("文件名不能包含下列任何字符：%s。", "AttachmentAction_15", "bos-webactions"),
                        speSymbol));
                return;
            }
            String subFile = path.substring(path.lastIndexOf('/') + 1);
            if (StringUtils.isNotBlank(newSingleFileName)) {
                subFile = newSingleFileName;// 用前端页面的文件名
            }
            subFile = FileActionExtensionFactory.getFileActionExtension().getFileName(path, subFile);
            // 同名文件加序号，免得在压缩包里互相覆盖
            String sameName = subFile;
            int dot = sameName.lastIndexOf('.') < 0 ? sameName.length() : sameName.lastIndexOf('.');
            for (int i = 1; urlMap.containsKey(subFile); i++) {
                subFile = sameName.substring(0, dot) + '(' + i + ')' + sameName.substring(dot);
            }
            BatchDownloadRequest.File file = new BatchDownloadRequest.File(subFile, path);
            fileList.add(file);
            urlMap.put(subFile, path);
        }
        // If nothing is left after skipping, the reply is the expired-temp-file message, even when
        // the files were dropped for lack of permission.
        if (urlMap.isEmpty()) {
            writeErrorMessage(response, ResManager.loadKDString("不支持下载已过期的临时文件。", "AttachmentAction_16", BOS_ATTACHMENT));
            return;
        }

        BatchDownloadRequest.File[] files = fileList.toArray(new BatchDownloadRequest.File[fileList.size()]);
        String userAgent = request.getHeader(USER_AGENT);
        fileName = FileActionExtensionFactory.getFileActionExtension().getFileName(fileName);
        BatchDownloadRequest batchDownloadRequest = new BatchDownloadRequest(fileName);
        batchDownloadRequest.setFiles(files);
        response.setCharacterEncoding(UTF_8);
        response.setContentType(APPLICATION_OCTET_STREAM);
        fileName = FileSecurityUtil.getSecurityHeader(fileName);
        File saveDir = null;
        InputStream in = null;
        InputStream zipInputStream = null;
        OutputStream out = null;
        String zipForLocalUrl = null;
        try {
            saveDir = FileHandlerUtil.createSaveDir("download_all");
            // The free space in the scratch directory must reach the configured minimum before
            // anything is copied; otherwise a disk-space error is returned.
            long freeSpace = saveDir.getFreeSpace();
            long downloadNeedFreeSpace = AttachmentServiceHelper.getDownloadNeedFreeSpace();
            if(freeSpace < downloadNeedFreeSpace) {
                log.error("[附件全部下载：磁盘空间不足：]大小为" + freeSpace);
                writeErrorMessage(response, String.format(ResManager.loadKDString("当前容器磁盘空间不足，请清理磁盘后再试。", "AttachUploadLimitPlugin_14", BOS_ATTACHMENT)));
                return;
            }
            if (StringUtils.isNotBlank(userAgent) && (userAgent.contains(ANDORID) || userAgent.contains(ANDROID))) {
                response.addHeader(CONTENT_DISPOSITION, ATTACHMENT_FILENAME + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20") + "\"");
            } else {
                response.addHeader(CONTENT_DISPOSITION, ATTACHMENT_FILENAME_UTF8 + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20"));
            }
            // Each file is read from the temp cache or the file service according to its stored
            // path, optionally watermarked by name, and flushed into the scratch directory under
            // its zip entry name.
            for (Map.Entry<String, String> entry : urlMap.entrySet()) {
                String name = entry.getKey();
                String url = entry.getValue();
                if (isTempFile(url)) {
                    in = cache.getInputStream(url);
                } else {
                    in = getFileService().getInputStream(url);
                }
                boolean isAddDownloadWaterMark = WaterMarkKit.isAddDownloadWaterMark(name, request);
                if (isAddDownloadWaterMark) {
                    in = WaterMarkKit.addWaterMark(request, name, in);
                }
                FileHandlerUtil.flushToLocal(name, "", in, saveDir, false);
            }
            String password = request.getParameter("password");
            // 是否加密压缩文件
            if(StringUtils.isNotEmpty(password)){
                zipForLocalUrl = EncryptDownloadUtil.createZipForEncrypt(fileName, saveDir, password, true);
            } else{
                zipForLocalUrl = FileHandlerUtil.createZipForLocal(fileName, "", saveDir, false);
            }
            zipInputStream  = Files.newInputStream(Paths.get(zipForLocalUrl));
            Map<String, Object> params = new HashMap<>();
            // The file-service extension gets the finished zip before it is written and may return
            // a replacement stream and a size, which then replace the local zip stream and
            // override Content-Length.
            Map<String, Object> ret = FileServiceFactory.getAttachmentFileService().getFileServiceExt().beforeWrite(
                zipForLocalUrl,   // 完整路径，包括路径和文件名
                zipInputStream,     // 文件输入流
                userAgent,  // UA
                params);

            zipInputStream = (InputStream) ret.get("returnInputStream");
            // With the tenant size option on, Content-Length comes from available() of the stream;
            // a "fileSize" from beforeWrite then replaces it because it is set afterwards.
            if(FileServiceTenantConfig.DOWNLOAD_FILE_SIZE_DEF_ENABLE.getBooleanTenant()) {
                // 开启下载文件大小配置时，按文件流大小设置Content-Length
                response.setHeader("Content-Length",String.valueOf(zipInputStream.available()));
            }
            // beforeWrite返回了文件大小时，以其为准
            if(ret.get("fileSize") != null) {
                response.setHeader("Content-Length",(String)ret.get("fileSize"));
            }
            out = response.getOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = zipInputStream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } catch (IOException e) {
            log.error("[附件全部下载异常：]" + e);
        } finally {
            FileSecurityUtil.safeClose(out);
            FileSecurityUtil.safeClose(in);
            FileSecurityUtil.safeClose(zipInputStream);
            if (saveDir != null) {
                for (File dirFile : saveDir.listFiles()) {
                    FileSecurityUtil.safeDeleteFile(dirFile);
                }
            }
            FileSecurityUtil.safeDeleteFile(saveDir);
            if (zipForLocalUrl != null) {
                FileSecurityUtil.safeDeleteFile(new File(zipForLocalUrl));
            }
        }
    }

    /**
     * True when the URL contains the temp-file download marker.
     */
    private boolean isTempFile(String url) {
        return url.contains(TEMPFILE_DOWNLOAD_DO_CONFIG_KEY);
    }

    /**
     * Returns true when the permission extension denies access, so callers skip the file on true.
     */
    private boolean verifyFilePermissions(HttpServletRequest request ,String path){
        final FilePermissionParam filePermissionParam = new FilePermissionParam(request.getParameter("fId"),
                request.getParameter("appId"), path, FileTypeEnum.ATTACHMENT, request);
        PermissionResult permissionResult = getFilePermissionExtension().checkPermission(filePermissionParam);
        return !permissionResult.getHasPermission();
    }

    /**
     * Chooses the zip name: the localised "all attachments" name with the date when fId is blank,
     * otherwise the form caption from FormMetadataCache with the date, falling back to
     * "<fId>_<date>.zip" when no config is found or the lookup throws.
     */
    private String getDoloadAllZipFileName(String fId,String date){
        String fileName = String.format(ResManager.loadKDString("全部附件_%s.zip", "AttachmentAction_4", BOS_ATTACHMENT), date);
        if (StringUtils.isBlank(fId)) {
            return fileName;
        }
        fileName = fId +'_'+ date +".zip";
        LocaleString displayName = null;
        FormConfig formConfig = null;
        try {
            formConfig = FormMetadataCache.getFormConfig(fId);
            if (formConfig != null) {
                displayName = formConfig.getCaption();
                fileName = displayName.toString() + '_' + date +".zip";
            }
            return fileName;
        } catch (Exception e) {
            log.error(e);
        }
        return fileName;
    }

    /**
     * tempstorage=true saves to the temporary-file cache through uploadFile. Otherwise the
     * multipart item is uploaded for good, and when URL-based upload is off its path is replaced
     * by a random attachment URL built from the file name.
     */
    public void upload(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            if(CtsyActionDispatchServiceHelper.isCtsyRequest(request)){
                CtsyActionDispatchServiceHelper.redirectHttpAction(request,response);
                return;
            }
        } catch (Exception e){
            log.error("upload ctsy dispatch failed",e);
        }
        boolean isTempStorage = Boolean.parseBoolean(request.getParameter("tempstorage"));
        if (isTempStorage) {
            uploadFile(request, response);
        } else {
            FileItem fileItem = FileItemParser.parseHttpRequest(request);
            if (!FileUploadUrlUtil.isFileUploadWithUrl()) {
                fileItem.setPath(FileUploadUrlUtil.getAttachmentRandomUrl(fileItem.getFileName()));
            }
            upload0(fileItem, request, response, FileSource.UPLOAD_BUTTON);
        }
    }

    /**
     * Saves files to the temporary-file cache and replies with their URLs. The "mobile" type
     * fetches each file from a client-given downloadUrl and answers with a list; every other
     * request reads one multipart item. Both run the same order of checks: extension, name
     * characters, blacklist, size, then rate limit, and both register a file record and a
     * temp-file permission.
     */
    public void uploadFile(HttpServletRequest request, HttpServletResponse response) {
        try {
            if(CtsyActionDispatchServiceHelper.isCtsyRequest(request)){
                CtsyActionDispatchServiceHelper.redirectHttpAction(request,response);
                return;
            }
            String contentType = request.getContentType();
            // Cache lifetime passed to saveAsUrl; 2 * 60 * 60 = 7200, the same figure used for the
            // localId cache entry.
            int timeout = 2 * 60 * 60;
            String type = request.getParameter("type");
            if ("mobile".equals(type)) {
                // 手机端暂存不传入fileItem，使用请求中的fId
                if(!FilePremissionUtil.checkUploadPermission(request, response, request.getParameter("appId"), request.getParameter("fId"), "2NJ5SR4NUEJ=")) {
                    return;
                }
                List<Map<String, Object>> listMaps = new ArrayList<>();
                List<FileRecord> recordList = new ArrayList<FileRecord>(10);
                List<FilePermissionParam> permissionParamList = new ArrayList<FilePermissionParam>(10);
                String files = request.getParameter("files");
                List<Object> jsonArray = JSON.parseArray(files);
                log.info("kd.bos.web.actions.AttachmentAction.uploadFile mobile ---- files" + files);
                boolean onlyOfficePreview = AttachmentPreviewUtil.isOnlyOfficePreView();
                for (Object object : jsonArray) {
                    JSONObject jsonObject = (JSONObject) object;
                    String downloadUrl = (String) jsonObject.get("downloadUrl");
                    log.info("kd.bos.web.actions.AttachmentAction.uploadFile mobile ---- downloadUrl " + downloadUrl);
                    String tempFileId = "";
                    String fileName = (String) jsonObject.get("fileName");
                    String urlLower = downloadUrl.toLowerCase(Locale.ENGLISH);
                    if (!urlLower.startsWith("https") && urlLower.startsWith("http")) {
                        String right = downloadUrl.substring(4);
                        downloadUrl = "https" + right;
                    }
                    // A URL that fails the domain check stops the whole request with its error;
                    // files saved earlier in the loop are not listed in the reply.
                    if (!this.checkDownloadUrl(response, downloadUrl)) {
                        return;
                    }
                    try (InputStream in = AttachmentKit.getInputStreamByUrl(downloadUrl, false);){
                        try (BufferedInputStream buffInputStream = new BufferedInputStream(in);){
                            log.info("uploadFile InputStream.available() " + buffInputStream.available());

                            String speSymbol = null;
                            // 内容类型为空或包含WebCtrlWebOffice时视为webOffice上传，跳过检查
                            if (!isWebOffice(contentType) && !fileExtCheck(fileName, response)) {
                                return;
                            }

                            // 检查文件名是否有非法字符，webOffice上传不检查
                            if (!isWebOffice(contentType)) {
                                speSymbol = checkSpeSymbol(fileName, response);
                            }
                            if (StringUtils.isNotBlank(speSymbol)) {
                                writeErrorMessage(response, String.format(ResManager.loadKDString(
                                        "文件名不能包含下列任何字符：%s。", "AttachmentAction_15", "bos-webactions"), speSymbol));
                                return;
                            }

                            if (isForbidUpload(request, response, fileName, buffInputStream)) {
                                return;
                            }
                            // The size used for limits is the remote Content-Length; when the
                            // server does not send one (-1), available() on the fetched stream is
                            // used instead.
                            URL url = new URL(downloadUrl);
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            int fileSize = connection.getContentLength();
                            connection.disconnect();
                            // 远端未给出长度时，按取回的内容算
                            if (fileSize < 0) {
                                fileSize = buffInputStream.available();
                            }
                            if (!this.checkMaxSize(response, fileSize)) {
                                return;
                            }
                            if (FileReqLimitUtil.checkLimitReq("uploadFile", buffInputStream.available())) {
                                writeErrorMessage(response, AttachmentUtil.getUploadOrDownloadLimitTips("uploadlimit"));
                                return;
                            }
                            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();


                            String tempUrl;
                            log.info("before cache.saveAsUrl InputStream.available() " + buffInputStream.available());

                            // 测试用的，临时文件有效时长
                            if (fileName.toLowerCase(Locale.ENGLISH).startsWith("timeouttest")) {
                                String tempTime = fileName.replace("timeouttest", "");
                                timeout = Integer.parseInt(tempTime.substring(0, tempTime.lastIndexOf('.'))) * 60;
                            }
                            InputStream finalInputStream = FileChecker.addSecurityWaterMark(fileName, buffInputStream);
                            Map<String, String> resultMap = this.save2TempUrl(timeout, fileName, fileSize, cache, finalInputStream);
                            tempUrl = resultMap.get("tempUrl");
                            // The temp file id is the text after "id=", so "…?configKey=k&id=abc"
                            // gives "abc"; without "id=" it stays empty.
                            String[] split = tempUrl.split("id=");
                            if (split.length >= 2) {
                                tempFileId = split[1];
                            }
                            // The temp URL is encrypted and then prefixed with the client context
                            // path, adding a '/' only when that path does not already end with
                            // one.
                            tempUrl = EncreptSessionUtils.encryptSession(tempUrl);
                            String address = RequestContext.get().getClientFullContextPath();
                            if (!address.endsWith("/")) {
                                address = address + '/';
                            }
                            tempUrl = address + tempUrl;

                            Map<String, Object> maps = new HashMap<>();
                            maps.put("downloadUrl", tempUrl);
                            maps.put("fileExt", jsonObject.get("fileExt"));
                            maps.put("fileId", jsonObject.get("fileId"));
                            maps.put("fileName", fileName);
                            maps.put("fileSize", jsonObject.get("fileSize"));
                            maps.put("fileTime", jsonObject.get("fileTime"));
                            if (onlyOfficePreview) {
                                maps.put("onlyOfficeDownloadUrl", AttachmentPreviewUtil.setOnlyOfficeDownloadUrl(tempUrl, request.getParameter("fId")));
                            }
                            // When the client sent a localId, it is cached against the temp file
                            // id for 7200 and echoed in the reply.
                            Object localId = jsonObject.get("localId");
                            if (localId != null) {
                                redisCache.put(LOCAL_ID_KEY + tempFileId, (String) localId, 2 * 60 * 60);
                                maps.put("localId", localId);
                            }
                            listMaps.add(maps);

                            FileRecord fileRecord = new FileRecord();
                            fileRecord.setUrl(tempUrl);
                            fileRecord.setType("1");
                            fileRecord.setUserId(RequestContext.get().getCurrUserId());
                            fileRecord.setCreateTime(new Date());
                            recordList.add(fileRecord);

                            final FilePermissionParam filePermissionParam = new FilePermissionParam(request.getParameter("fId"),
                                    request.getParameter("appId"), tempUrl, FileTypeEnum.TEMPFILE, request);
                            permissionParamList.add(filePermissionParam);

                        }
                    }
                }
                // Records and permission parameters are collected during the loop and submitted
                // once after all files are saved, just before the list reply.
                FileRecordUtil.doLog(recordList);
                getFilePermissionExtension().dealPermissionParam(permissionParamList);
                writeTempUrls(response, listMaps);
                return;
            }

            FileItem fileItem = FileItemParser.parseHttpRequest(request);
            try {
                InputStream inputStream = fileItem.getInputStream();
                BufferedInputStream buffInputStream = new BufferedInputStream(inputStream);
                log.info("uploadFile InputStream.available() " + buffInputStream.available());

                String fileName = fileItem.getFileName();
                log.info("kd.bos.web.actions.AttachmentAction.uploadFile fileName ---- " + fileName);
                // Upload permission is checked with the parsed item's app id and fId, after the
                // item has been read from the request.
                if (!FilePremissionUtil.checkUploadPermission(request, response, fileItem.getAppId(), fileItem.getFId(), "2NJ5SR4NUEJ=", fileItem)) {
                    return;
                }

                String speSymbol = null;
                // 内容类型为空或包含WebCtrlWebOffice时视为webOffice上传，跳过检查
                if (!isWebOffice(contentType) && !fileExtCheck(fileName, response)) {
                    return;
                }

                // webOffice上传不检查文件名
                if (!isWebOffice(contentType)) {
                    speSymbol = checkSpeSymbol(fileName, response);
                }
                if (StringUtils.isNotBlank(speSymbol)) {
                    writeErrorMessage(response,
                            String.format(ResManager.loadKDString("文件名不能包含下列任何字符：%s。", "AttachmentAction_15", "bos-webactions"),
                                    speSymbol));
                    return;
                }

                if (isForbidUpload(request, response, fileName, buffInputStream)) {
                    return;
                }
                if (!this.checkMaxSize(response, buffInputStream.available())) {
                    return;
                }
                if (FileReqLimitUtil.checkLimitReq("uploadFile", buffInputStream.available())) {
                    writeErrorMessage(response, AttachmentUtil.getUploadOrDownloadLimitTips("uploadlimit"));
                    return;
                }
                TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();

                // 临时文件也增加水印
                InputStream finalInputStream = FileChecker.addSecurityWaterMark(fileName, buffInputStream);

                // The size handed to save2TempUrl is available() of the watermarked stream, which
                // drives the image compression decision.
                Map<String, String> resultMap = this.save2TempUrl(timeout, fileName, finalInputStream.available(), cache, finalInputStream);
                String tempUrl = resultMap.get("tempUrl");
                // 移动端暂存或OnlyOffice预览时，临时文件地址加密处理
                if ("mobilelocal".equals(type) || "mobilelocal".equals(fileItem.getType()) || AttachmentPreviewUtil.isOnlyOfficePreView() ) {
                    tempUrl = EncreptSessionUtils.encryptSession(tempUrl);
                }

                String address = RequestContext.get().getClientFullContextPath();
                if (!address.endsWith("/")) {
                    address = address + '/';
                }

                // The permission is registered with the full URL, while the file record and
                // downloadFilePath use the relative, possibly encrypted URL.
                String fullUrl = address + tempUrl;

                FileRecord fileRecord = new FileRecord();
                fileRecord.setUrl(tempUrl);
                fileRecord.setType("1");
                fileRecord.setUserId(RequestContext.get().getCurrUserId());
                fileRecord.setCreateTime(new Date());
                FileRecordUtil.doLog(Collections.singletonList(fileRecord));

                final FilePermissionParam filePermissionParam = new FilePermissionParam(fileItem.getFId(),
                        fileItem.getAppId(), fullUrl, FileTypeEnum.TEMPFILE, request);

                getFilePermissionExtension().dealPermissionParam(Collections.singletonList(filePermissionParam));

                // The size returned is the one measured after any compression, taken from the save
                // result.
                writeTempUrl(response, fullUrl, fileItem.getFId(), tempUrl, Integer.parseInt(resultMap.get("size")));
            } catch (Exception e) {
                throw e;
            } finally {
                // The parsed item is closed in every case, including the early returns above.
                fileItem.close();
            }
        } catch (Exception e) {
            // A KDException that AttachExceptionHandler writes ends the request; any other failure
            // gets a generic upload-failed JSON message, and a failure while writing that message
            // is only logged.
            try {
                log.error(e);
                if (e instanceof KDException && AttachExceptionHandler.dealException((KDException) e, response)) {
                    return;
                }
                final Map<String, String> result = new HashMap<>();
                result.put(STATUS, ERROR);
                String msg = ResManager.loadKDString("文件上传失败，请查日志分析。", "AttachmentAction_32", "bos-attachment");
                result.put(DESCRIPTION, msg);
                final String jsonResult = SerializationUtils.toJsonString(result);
                ActionUtil.writeResponseJson(response, jsonResult);
            } catch (IOException ioException) {
                log.error(ioException);
            }
        }
    }

    /**
     * Saves the stream to the temp cache, compressing large images first. The extension is the
     * text after the last dot, matched in lower case against the image list; a name without a dot
     * is matched whole. For "photo.JPG" of 3,000,000 bytes with a compression size of 1,000,000,
     * the picture is compressed. The reported size is available() after compression.
     */
    private Map<String,String> save2TempUrl(int timeout,String fileName,int fileSize,TempFileCache cache,InputStream finalInputStream) throws IOException {
        Map<String, String> result = new HashMap<>(2);
        String tempUrl;
        long compressPicSize = 0L;
        String[] splits = fileName.trim().split("\\.");
        String fileType = splits[splits.length - 1];
        if (Arrays.asList("jpg,jpeg,png,gif,bmp,tiff,tga,ico,dib,rle,emf,jpe,jfif,pcx,dcx,pic,tif,wmf".split(",")).contains(fileType.toLowerCase())) {
            compressPicSize = AttachmentServiceHelper.getCompressPicSize();
        }
        if (compressPicSize != 0 && fileSize > compressPicSize) {
            finalInputStream = FileUtil.compressPic(fileName, finalInputStream, compressPicSize);
        }
        result.put("size",String.valueOf(finalInputStream.available()));

        tempUrl = cache.saveAsUrl(fileName, finalInputStream, timeout);
        result.put("tempUrl", tempUrl);
        return result;
    }
    /**
     * A null content type or one containing WebCtrlWebOffice counts as a webOffice upload.
     */
    private boolean isWebOffice(String contentType){
        return contentType == null || contentType.contains("WebCtrlWebOffice");
    }
    /**
     * 校验文件后缀名
     * @param fileName
     * @param response
     * @return
     * @throws IOException
     */
    public static boolean fileExtCheck(String fileName, HttpServletResponse response) throws IOException {
        // Rejects names without a dot and extensions with a space: "report" and "a.p df" fail,
        // while "a." passes because its extension is empty. Failures write the error JSON before
        // returning false.
        if (!fileName.contains(".")) {
            writeErrorMessage(response,
                    String.format(
                            ResManager.loadKDString("%s文件无后缀名，不支持上传。", "AttachmentAction_15", "bos-attachment"),
                            fileName));
            return false;
        }
        String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
        if (ext.contains(" ")) {
            writeErrorMessage(response,
                    String.format(
                            ResManager.loadKDString("%s文件后缀名包含空格，不支持上传。", "AttachmentAction_27", "bos-attachment"),
                            fileName));
            return false;
        }
        return true;
    }

    /**
     * Returns the upload limit in bytes: the smaller of the "maxuploadsize" public parameter (in
     * MB) and the file service limit, which defaults to 50 * 1024 * 1024 = 52,428,800 when it
     * reports 0. A missing or "0" parameter means the service limit alone; "20" gives
     * min(20,971,520, service limit).
     */
    public static long getMaxSize() {
        Object sizeMb = DispatchServiceHelper.invokeBOSService("SystemParamService",
                "loadPublicParameterFromCache", new Object[]{"maxuploadsize"});
        final long mcSizeMb = getFileService().maxUploadSize() == 0L ? 50L*1024*1024 : getFileService().maxUploadSize();

        if (sizeMb == null || "0".equals(sizeMb.toString())) {
            return mcSizeMb;
        } else {
            long size = Long.parseLong(String.valueOf(sizeMb));
            return Math.min(size * 1024L * 1024L, mcSizeMb);
        }
    }

    /**
     * 检查上传域名控制
     *
     * @return
     */
    public boolean getCheckuploadurl() {
        Object checkUploadUrlStr = DispatchServiceHelper.invokeBOSService("SystemParamService", "loadPublicParameterFromCache", new Object[]{"checkuploadurl"});
        if (checkUploadUrlStr == null) {
            return false;
        } else {
            return Boolean.parseBoolean(checkUploadUrlStr.toString());
        }
    }

    /**
     * Reads the "yzjurl" application parameter for a fixed app, view type and the root
     * organisation; a null value becomes "", which checkDownloadUrl treats as no restriction.
     */
    private String getYZJUrl() {
        AppParam appParam = new AppParam();
        appParam.setAppId("83bfebc8000037ac");
        appParam.setViewType("15");
        appParam.setOrgId(ServiceSvcFactory.getService(IParameterHelperService.class).getParamRootOrgId());
        appParam.setActBookId(0L);
        Object yzjurlStr = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "yzjurl");
        if (yzjurlStr == null) {
            return "";
        } else {
            return yzjurlStr.toString();
        }
    }

    /**
     * A WPS edit download is signalled by fileHeader=1 and only changes the Content-Disposition
     * format.
     */
    private boolean checkIsWpsEdit(HttpServletRequest request){
        String fileHeader = request.getParameter("fileHeader");
        return StringUtils.equals("1", fileHeader);
    }

    /**
     * Rejects a file larger than the single-file limit, then asks FileReqLimitUtil to check the
     * running total against three times that limit; with a 50 MiB limit the total cap is 150 MiB.
     * Both failures write their own reply.
     */
    private boolean checkMaxSize(HttpServletResponse response, long fileSize) throws IOException {
        long maxSize = getMaxSize();
        if (fileSize > maxSize) {
            FileReqLimitUtil.writeOverMaxSize(response, fileSize, maxSize);
            return false;
        }
        if (!FileReqLimitUtil.checkTotalFileSize(response,"uploadFile", fileSize, maxSize * 3, "", true)) {
            return false;
        }
        return true;
    }

    /**
     * In OnlyOffice mode the reply also carries a download URL with the form id added and
     * rewritten through getReplaceUrl; downloadFilePath is the relative temp URL.
     */
    private void writeTempUrl(HttpServletResponse response, String url, String fid, String tempUrl, int finalFileSize) throws IOException {
        final Map<String, Object> result = new HashMap<>();
        result.put("url", url);
        if (AttachmentPreviewUtil.isOnlyOfficePreView()) {
            String onlyOfficeDownloadUrl = AttachmentPreviewUtil.addFileIdParam(url, fid);
            result.put("onlyOfficeDownloadUrl", AttachmentPreviewUtil.getReplaceUrl(onlyOfficeDownloadUrl, "0", true));
        }
        result.put("downloadFilePath", tempUrl);
        result.put("size", finalFileSize);
        result.put(STATUS, SUCCESS);
        final String jsonResult = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(response, jsonResult);
    }

    /**
     * The mobile reply wraps the per-file maps under "files" with a success status.
     */
    private void writeTempUrls(HttpServletResponse response, List<Map<String, Object>> listMaps) throws IOException {
        final Map<String, Object> result = new HashMap<>();
        result.put("files", listMaps);
        result.put(STATUS, SUCCESS);
        final String jsonResult = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(response, jsonResult);
    }

    /**
     * 附件上传
     */
    public void upload2(String fileName, String path, InputStream in, HttpServletResponse servletResponse) {
        try {
            FileItem fileItem = createFileItem(fileName, path, in, FileSource.Unknown, null, null);
            upload0(fileItem, null, servletResponse, FileSource.Unknown);
        } catch (Exception e) {
            try {
                log.error(e);
                final Map<String, String> result = new HashMap<>();
                result.put(STATUS, ERROR);
                String msg = ResManager.loadKDString("文件上传失败，请查日志分析。", "AttachmentAction_32", "bos-attachment");
                result.put(DESCRIPTION, msg);
                final String jsonResult = SerializationUtils.toJsonString(result);
                ActionUtil.writeResponseJson(servletResponse, jsonResult);
            } catch (IOException ioException) {
                log.error(ioException);
            }
        }
    }

    /**
     * 生成上传附件完整路径
     *
     * @param oldPath
     * @param fileName
     * @return
     */
    private String getNewFilePath(String oldPath, String fileName) {
        // Decides the storage path. A path that is null or has no '/' is replaced by a generated
        // one, and when the attachment service reports encrypted paths a new generated path is
        // always used, whatever was given.
        String selfPath = oldPath;
        boolean encrptyPath = Boolean.parseBoolean(String.valueOf(DispatchServiceHelper
                .invokeBOSService(IAttachmentService.class.getSimpleName(), "isEncrptyPath", new Object[]{})));
        if (oldPath == null || !oldPath.contains("/")) {
            selfPath = generateAttPath(fileName);
        }
        if (!encrptyPath) {
            return selfPath;
        } else {
            return generateAttPath(fileName);
        }
    }

    /**
     * Builds "<root>/<tenant-and-account file name>" with a fresh UUID. The root comes from the
     * attachment.rootpath system property, gains a leading '/' and loses one trailing '/', so
     * "attach/" becomes "/attach" and the default "/" becomes "".
     */
    private String generateAttPath(String fileName) {
        String rootPath = System.getProperty("attachment.rootpath", "/");
        if (!rootPath.startsWith("/")) {
            rootPath = "/" + rootPath;
        }
        if (rootPath.endsWith("/")) {
            rootPath = rootPath.substring(0, rootPath.length() - 1
            );
        }
        String uuid = UUID.randomUUID().toString().replace("-", "");
        RequestContext rc = RequestContext.get();
        return rootPath + FileNameUtils.getAttachmentFileName(rc.getTenantCode(), rc.getAccountId(), uuid, fileName);
    }

    /**
     * Stores one item permanently and replies with its URL. The steps are upload permission,
     * extension, name characters, rate limit, blacklist, size, path choice and normalisation,
     * security watermark, then upload, file record and permission registration. Each failed check
     * writes its own reply and returns; only the end of the try writes the result map.
     */
    private void upload0(FileItem fileItem, HttpServletRequest request, HttpServletResponse response,
            FileSource fileSource) throws IOException {
        Map<String, Object> result = new HashMap<>();

        String fileName = fileItem.getFileName();
        // 检查上传权限
        if(!FilePremissionUtil.checkUploadPermission(request, response, fileItem.getAppId(), fileItem.getFId(), "2NJ5SR4NUEJ=", fileItem)) {
            return;
        }
        if (!fileExtCheck(fileName, response)) {
            return;
        }

        // 检查文件名是否有非法字符
        String speSymbol = checkSpeSymbol(fileName, response);
        if (StringUtils.isNotBlank(speSymbol)) {
            writeErrorMessage(response, String
                    .format(ResManager.loadKDString("文件名不能包含下列任何字符：%s。", "AttachmentAction_15", "bos-webactions"), speSymbol));
            return;
        }

        try (InputStream inputStream = fileItem.getInputStream();){
            try ( BufferedInputStream buffInputStream = new BufferedInputStream(inputStream);){
                log.info("upload0 InputStream.available() " + buffInputStream.available());

                if (FileReqLimitUtil.checkLimitReq("uploadFile", buffInputStream.available())) {
                    writeErrorMessage(response, AttachmentUtil.getUploadOrDownloadLimitTips("uploadlimit"));
                    return;
                }
                if (isForbidUpload(request, response, fileName, buffInputStream)) {
                    return;
                }
                if (!this.checkMaxSize(response, buffInputStream.available())) {
                    return;
                }
                try {
                    // 给个默认路径
                    String path = getNewFilePath(fileItem.getPath(), fileItem.getFileName());
                    try {
                        // A KDException from path normalisation that AttachExceptionHandler does
                        // not write leaves the un-normalised path in use.
                        path = FilePathUtil.dealPath(path, "attach");
                    } catch (KDException e) {
                        if (AttachExceptionHandler.dealException(e, response)) {
                            return;
                        }
                    }
                    // 添加安全水印
                    InputStream finalInputStream = FileChecker.addSecurityWaterMark(fileName, buffInputStream);
                    fileItem = createFileItem(fileItem.getFileName(), path, finalInputStream, fileSource,
                            fileItem.getAppId(), fileItem.getFId());
                    // '+' in the path is replaced with '_' and the item rebuilt on the same
                    // watermarked stream, so "/a/b+c.pdf" is stored as "/a/b_c.pdf".
                    if (path.contains("+")) {
                        path = path.replace('+', '_');
                        fileItem = createFileItem(fileItem.getFileName(), path, finalInputStream, fileSource,
                                fileItem.getAppId(), fileItem.getFId());
                    }
                    log.info("before FileService.upload InputStream.available() " + finalInputStream.available());
                    String url = getFileService().upload(fileItem);
                    result.put("url", url);
                    result.put(STATUS, SUCCESS);
                    FileRecord fileRecord = new FileRecord();
                    fileRecord.setUrl(url);
                    fileRecord.setType("1");
                    fileRecord.setUserId(RequestContext.get().getCurrUserId());
                    fileRecord.setCreateTime(new Date());
                    FileRecordUtil.doLog(Collections.singletonList(fileRecord));
                    // Permission registration needs the servlet request, so upload2 calls skip it.
                    if(request != null) {
                        final FilePermissionParam filePermissionParam = new FilePermissionParam(fileItem.getFId(),
                                fileItem.getAppId(), url, FileTypeEnum.ATTACHMENT, request);
                        getFilePermissionExtension().dealPermissionParam(Collections.singletonList(filePermissionParam));
                    }
                } catch (Exception e) {
                    // Unhandled failures produce an error result whose description is the full
                    // stack trace text.
                    if (e instanceof KDException
                            && AttachExceptionHandler.dealException((KDException) e, response)) {
                        return;
                    }
                    result.put(STATUS, ERROR);
                    StringWriter sw = new StringWriter();
                    try (PrintWriter pw = new PrintWriter(sw);){
                        e.printStackTrace(pw);
                        String msg = sw.toString();
                        result.put(DESCRIPTION, msg);
                        log.error(e);
                    }
                } finally {
                    fileItem.close();
                }
                final String jsonResult = SerializationUtils.toJsonString(result);
                ActionUtil.writeResponseJson(response, jsonResult);
            }catch (Throwable e) {
                throw e;
            }
        }catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Deletes the file behind the resolved path and then its bill mapping record; any exception
     * gives a JSON error with the stack trace unless AttachExceptionHandler already wrote a reply.
     */
    public void remove(HttpServletRequest request, HttpServletResponse response) throws IOException {
        final Map<String, Object> result = new HashMap<>();
        try {
            if(CtsyActionDispatchServiceHelper.isCtsyRequest(request)){
                CtsyActionDispatchServiceHelper.redirectHttpAction(request,response);
                return;
            }
            request.setAttribute("permItem", "2NJ5YJOIS+MJ");//删除
            String path = HandleFactory.getHandle(request).handler(request);
            getFileService().delete(path);
            BillFileMappingWriter.removeMappingRecord(path, "attach");
            result.put(STATUS, SUCCESS);
        } catch (Exception e) {
            log.error(e);
            if (e instanceof KDException
                    && AttachExceptionHandler.dealException((KDException) e, response)) {
                return;
            }
            result.put(STATUS, ERROR);
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String msg = sw.toString();
            result.put(DESCRIPTION, msg);
        }
        final String jsonResult = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(response, jsonResult);
    }

    /**
     * Serialises the map and writes it as the JSON response body.
     */
    private void dealResult(HttpServletResponse response, Map<String, Object> result) throws IOException {
        final String jsonResult = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(response, jsonResult);
    }

    /**
     * 处理预览方法与前端交互
     * @param response
     * @param previewType 预览接口类型
     */
    private void dealPreviewResult(HttpServletResponse response,Map<String, Object> result, String previewType) throws IOException {
        // Sends a preview result according to its status and the preview type. The checks run in
        // order: yzj/custom errors are reduced to status and description, then other errors and
        // xlsx results send the RESULT map, PDF or unchanged files stream the RESULT input stream,
        // URL results send {"url", success}, third-party types send the whole map, and SpreadJS
        // sends its parsed JSON under "data". A status matching none of these writes nothing.
        final String status = (String) result.get(PreviewParams.STATUS.getEnumName());

        Map<String, Object> mapResult = new HashMap<>();
        // inputstream流
        InputStream in = null;

        // yzj或自定义预览类型标识
        boolean yzjPreview = "1".equals(previewType) || "5".equals(previewType);
        // wps预览类型标识
        boolean wpsPreview = "21".equals(previewType);
        boolean wpsPrivatePreview = "22".equals(previewType);
        // yozo预览类型标识
        boolean yozoPreview = "4".equals(previewType);
        // onlyOffice预览类型标识
        boolean onlyOfficePreview = "3".equals(previewType);

        // yzj预览，返回的异常错误信息，由于数据量较少，转换数据格式
        if (yzjPreview && PreviewParams.ERROR.getEnumName().equals(status)) {

            mapResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
            mapResult.put(PreviewParams.DESCRIPTION.getEnumName(), result.get(PreviewParams.DESCRIPTION.getEnumName()));

            final String jsonResult = SerializationUtils.toJsonString(mapResult);
            JsonUtil.writeResponseJson(response, jsonResult);

        } else if (PreviewParams.ERROR.getEnumName().equals(status)
                || PreviewParams.XLSX_SUCCESS.getEnumName().equals(status)) {
            // 预览出错或返回xlsx成功时，直接返回result中的数据
            mapResult = (Map<String, Object>) result.get(PreviewParams.RESULT.getEnumName());

            final String jsonResult = SerializationUtils.toJsonString(mapResult);
            JsonUtil.writeResponseJson(response, jsonResult);

        } else if (PreviewParams.PDF_SUCCESS.getEnumName().equals(status) || PreviewParams.NOT_NEED_CHANGE.getEnumName().equals(status)) {

            in = (InputStream) result.get(PreviewParams.RESULT.getEnumName());
            JsonUtil.writeResponseStream(response, in);

        } else if (PreviewParams.URL.getEnumName().equals(status)) {
            mapResult.put("url", result.get(PreviewParams.RESULT.getEnumName()));
            mapResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.SUCCESS.getEnumName());
            final String jsonResult = SerializationUtils.toJsonString(mapResult);
            JsonUtil.writeResponseJson(response, jsonResult);

        } else if (wpsPreview || wpsPrivatePreview || yozoPreview || onlyOfficePreview) {
            mapResult.putAll(result);
            final String jsonResult = SerializationUtils.toJsonString(mapResult);
            JsonUtil.writeResponseJson(response, jsonResult);
        } else if (PreviewParams.SPREADJS_SUCCESS.getEnumName().equals(status)) {
            mapResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.SUCCESS.getEnumName());
            mapResult.put("data", JSON.parseObject(String.valueOf(result.get(PreviewParams.RESULT.getEnumName())), HashMap.class));
            JsonUtil.writeResponseJson(response, SerializationUtils.toJsonString(mapResult));
        }

    }

    /**
     * 从临时文件缓存中获取文件名和输入流
     */
    private Map<String, Object> getFileInfoFromCache(String path) throws IOException {
        // 解析path中的参数
        String param_path = path.substring(path.lastIndexOf('?') + 1, path.length());
        String[] params = param_path.split("&");

        HashMap<String, String> map = Maps.newHashMapWithExpectedSize(params.length);
        HashMap<String, Object> result = Maps.newHashMapWithExpectedSize(2);

        // 解析出每个参数
        for (String param : params) {
            final String[] parameters = param.split("=");
            map.put(parameters[0], parameters[1]);
        }
        final TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();

        // Only a cache implementing TempFileCacheDownloadable can return content by configKey and
        // id; other caches produce an error entry.
        if (!(cache instanceof TempFileCacheDownloadable)) {
            result.put(ERROR, cache.getClass().getName() + " must implements "
                    + TempFileCacheDownloadable.class.getName());
            return result;
        }
        TempFileCacheDownloadable downloader = (TempFileCacheDownloadable) cache;
        String configKey = map.get("configKey");
        String id = map.get("id");
        if (StringUtils.isEmpty(configKey) || StringUtils.isEmpty(id)) {
            result.put(ERROR, ResManager.loadKDString("请求路径中configKey或id不存在,访问临时文件缓存失败", "AttachmentAction_9",
                    "bos-webactions"));
            return result;
        }
        final TempFileCacheDownloadable.Content content = downloader.get(configKey, id);

        // A null content means the cached file has expired or was never stored, and the user is
        // asked to upload again.
        if (content == null) {
            result.put(ERROR, ResManager.loadKDString("从临时文件缓存中获取文件失败,缓存文件可能失效,请重新上传", "AttachmentAction_10",
                    "bos-webactions"));
            return result;
        }

        result.put(FILE_NAME, content.getFilename());
        result.put("in", content.getInputStream());

        return result;
    }

    /**
     * Returns true when the upload is forbidden, after writing the reason. The request's whitelist
     * (empty without a request) is passed to FileChecker along with the stream and file name.
     */
    private boolean isForbidUpload(HttpServletRequest request,
                                   HttpServletResponse response,
                                   String fileName,
                                   BufferedInputStream buffInputStream) throws IOException {
        List<String> controlWhiteTypeList = this.tryGetControlWhiteTypeList(request);
        FileCheckResult fileCheckResult = FileChecker.isForbidUpload(buffInputStream, controlWhiteTypeList, fileName, false);
        if (!fileCheckResult.isCheckReuslt()) {
            writeForbidUploadErrorMessage(response, fileCheckResult);
        }

        return !fileCheckResult.isCheckReuslt();
    }

    /**
     * 文件黑白名单校验报错信息
     *
     * @param response
     * @param fileCheckResult
     */
    private void writeForbidUploadErrorMessage(HttpServletResponse response, FileCheckResult fileCheckResult) {
        final Map<String, String> result = new HashMap<>();
        result.put(STATUS, ERROR);
        String msg = fileCheckResult.getErrorMsg();

        // When the checker gives no message, one is built from the real file name's extension, the
        // text after its last dot.
        if (StringUtils.isBlank(msg)) {
            String fileName = fileCheckResult.getRealFileName();
            String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
            msg = String.format(ResManager.loadKDString("系统不允许上传%s文件类型，可前往“公共设置>系统参数>附件图片参数>附件上传限制>禁止上传附件类型或文件服务器”，修改附件上传黑名单。", "AttachmentAction_14", "bos-attachment"), fileExt);
        }
        result.put(DESCRIPTION, msg);
        try {
            final String jsonResult = SerializationUtils.toJsonString(result);
            ActionUtil.writeResponseJson(response, jsonResult);
        } catch (IOException e) {
            log.error(e);
        }
    }
    /*
     * 尝试从请求头awet中解码白名单列表
     * @param request
     * @return List<String>
     */
    private List<String> tryGetControlWhiteTypeList(HttpServletRequest request) {
        // The "awet" header holds a Base64-encoded, comma-separated type list; dots are stripped
        // from each entry, so ".pdf,.docx" becomes ["pdf", "docx"]. A missing header or a decode
        // failure leaves the list empty.
        String whiteTypes = request == null ? null : request.getHeader("awet");
        List<String> controlWhiteTypeList = new ArrayList<>(10);
        try {
            if (StringUtils.isNotBlank(whiteTypes)) {
                whiteTypes = DecodeHandlerFactory.getDecodeHandler("base64").decode(whiteTypes);
                String[] controlWhiteTypeArray = whiteTypes.split(",");
                for (String controlWhiteType: controlWhiteTypeArray) {
                    controlWhiteTypeList.add(controlWhiteType.replace(".", ""));
                }
            }
            log.info("tryGetControlWhiteTypeList result is " + SerializationUtils.toJsonString(controlWhiteTypeList));
            return controlWhiteTypeList;
        } catch (Exception e) {
            log.error("tryGetControlWhiteTypeList --- failed to decrypt , source awet is " + whiteTypes);
        }

        return controlWhiteTypeList;
    }


    /**
     * 文件名特殊字符校验
     *
     * @param fileFullName
     * @param response
     * @return
     */
    public static String checkSpeSymbol(String fileFullName, HttpServletResponse response) {
        // Returns the forbidden characters found in the name, blank when there are none; callers
        // write the error themselves.
        return AttachmentServiceHelper.checkSpeSymbol(fileFullName);
    }

    /**
     * 返回错误摘要信息给前端
     *
     * @param request
     * @param response
     * @param errorMessage
     * @throws IOException
     */
    public static void writeErrorMessage(HttpServletRequest request, HttpServletResponse response, String errorMessage ) throws IOException{
        // 第三方预览或编辑的请求返回500状态码
        if (AttachmentUtil.isFrom3rdPreviewOrEdit(request)) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        writeErrorMessage(response, errorMessage);
    }

    /**
     * Writes {"status": "error", "description": message} as JSON; the HTTP status is left as it
     * is.
     */
    public static void writeErrorMessage(HttpServletResponse response, String errorMessage) throws IOException {
        final Map<String, String> result = new HashMap<>();
        result.put(STATUS, ERROR);
        result.put(DESCRIPTION, errorMessage);
        final String jsonResult = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(response, jsonResult);
    }
    /**
     * True when the User-Agent contains MSIE, Trident or Edge.
     */
    public boolean isIEBrowser(HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent");

        for (String signal: IEBrowserSignals) {
            if (userAgent.contains(signal)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Replaces the thread's operation context with one built from the given app, form and
     * operation values.
     */
    private void setOperationContext(String appId, String formId, String formname, String method, String opKey) {
        OperationContext oc = new OperationContext();
        oc.setAppId(appId);
        oc.setFormId(formId);
        oc.setFormName(formname);
        oc.setOpKey(opKey);
        oc.setOpMethod(method);
        OperationContext.set(oc);
    }
    /**
     * 获取Wps预览文件信息
     * @param request
     * @param response
     * @throws Exception
     */
    public static void fileInfoForWps(HttpServletRequest request, HttpServletResponse response) throws Exception {
        PreviewCallBackService.fileInfoForWps(request, response);
    }

    /**
     * wps云文档编辑触发通知
     * @param request
     * @param response
     * @throws Exception
     */
    public static void onNotifyForWps(HttpServletRequest request, HttpServletResponse response) throws Exception {
        PreviewCallBackService.onNotifyForWps(request);
    }

    /**
     * Wraps the stream in a FileItemExt that carries the upload source, app id and form id; the
     * stream itself is not read here.
     */
    private FileItem createFileItem(String fileName, String path, InputStream in, FileSource fileSource, String appId, String fId) {
        FileItemExt fileItemExt = new FileItemExt(fileName, path, in);
        fileItemExt.setSource(fileSource);
        fileItemExt.setAppId(appId);
        fileItemExt.setFId(fId);
        return fileItemExt;
    }

    /**
     * onlyOffice在线编辑回调
     * @param request 请求
     * @param response 响应
     */
    public void onlyOfficeEditCallback(HttpServletRequest request,HttpServletResponse response) throws IOException {
        PreviewCallBackService.onlyOfficeEditCallback(request, response);
    }

    /**
     * Returns the temp URL with the form id added when OnlyOffice preview is on, and "" otherwise.
     */
    private static String dealUrl4OnlyOffice(String tempUrl, String fid) {

        String urlForOnlyOffice = "";
        if (AttachmentPreviewUtil.isOnlyOfficePreView()) {
            urlForOnlyOffice = AttachmentPreviewUtil.addFileIdParam(tempUrl, fid);
        }

        return urlForOnlyOffice;
    }
}
