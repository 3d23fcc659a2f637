/*
 * Serves the print feature's HTTP endpoints: print-job and printer-service management, template
 * image upload, formula validation, and file download. Most handlers follow one path: an optional
 * permission check, then input from query parameters or a JSON request body, then a call to a
 * remote print service through DispatchServiceHelper, then a JSON response. Downloads go through
 * download(), which picks one of three private routines from the parameters given; each of these
 * checks access before streaming bytes. The permission checks only restrict anything when the
 * tenant property print.limit is "true". The handlers keep no per-request fields; the only shared
 * state is the static logger and cache.
 */
package kd.bos.web.actions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileItemParser;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.svc.util.print.PrintFileUtil;
import kd.bos.svc.util.print.PrintPermissionUtil;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.utils.AttachmentUtil;
import kd.bos.web.actions.utils.CtsyActionDispatchServiceHelper;

import org.apache.commons.io.IOUtils;

/**
 * Each public handler takes the servlet request and response and writes its whole result into the
 * response. The private helpers below hold the body reading, permission checks and download header
 * logic.
 */
public class PrintAction {

    /**
     * Key names shared by the JSON responses; writeErrorMessage and upload both rely on STATUS and
     * MESSAGE.
     */
    private static final String MESSAGE = "message";
    /**
     * Passed as the third argument to ResManager.loadKDString together with a key. The same key
     * appears with both this and BOS_ATTACHMENT, each time with different default text.
     */
    private static final String BOS_WEBACTIONS = "bos-webactions";
    private static final String ACCOUNT_ID = "accountId";
    private static final String SERVICE_ID = "serviceId";
    private static final String PRINT_SERVICE = "PrintService";
    private static final String SUCCESSFUL = "successful";
    private static final String STATUS = "status";
    private static final String ERROR = "error";
    private static final String DESCRIPTION = "description";
    private static final String BOS_MANAGEPRINTTPL = "bos_manageprinttpl";
    private static final String PROJECT_NAME = "bos-print-business";
    private static Log log = LogFactory.getLog(PrintAction.class);


    /**
     * Created once when the class loads, as the "CachePrtRegion" region, with both
     * high-availability policy flags set to true.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("CachePrtRegion", new DistributeCacheHAPolicy(true, true));


    private static final String BOS_ATTACHMENT = "bos-attachment";


    public void testConfig(HttpServletRequest request, HttpServletResponse response) throws IOException {

    }

    /**
     * Requires modify permission. accountId and serviceId are passed on exactly as received, null
     * included, and the returned list is serialized as a JSON array.
     */
    public void getPrintJobs(HttpServletRequest request, HttpServletResponse response) throws IOException {
        checkModifyPermission();
        String accountId = request.getParameter(ACCOUNT_ID);
        String serviceId = request.getParameter(SERVICE_ID);
        List<Map<String, Object>> jobs =
                (List<Map<String, Object>>) DispatchServiceHelper.invokeBOSService(PRINT_SERVICE, "getPrintJobs", new Object[] {accountId, serviceId});
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(jobs));
    }

    /**
     * Requires modify permission. The response echoes jobId and status next to the boolean result;
     * the localized message is added only on success, so a failure carries successful=false with
     * no message.
     */
    public void updateStatus(HttpServletRequest request, HttpServletResponse response) throws IOException {
        checkModifyPermission();
        String jobId = request.getParameter("jobId");
        String status = request.getParameter("status");
        log.debug("\u5f00\u59cb\u8c03\u7528\u5fae\u670d\u52a1\u6765\u66f4\u65b0\u72b6\u6001 , job ID: " + jobId);
        boolean isSuccessful = (boolean) DispatchServiceHelper.invokeBOSService(PRINT_SERVICE, "updateStatus", new Object[] {jobId, status});
        log.debug("\u7ed3\u675f\u66f4\u65b0\u72b6\u6001 , \u7ed3\u679c\u4e3a: " + isSuccessful);
        Map<String, Object> items = new HashMap<>();
        items.put("jobId", jobId);
        items.put(STATUS, status);
        items.put(SUCCESSFUL, isSuccessful);
        if (isSuccessful) {
            items.put(MESSAGE, ResManager.loadKDString("\u66f4\u65b0\u72b6\u6001\u6210\u529f\u3002", "PrintAction_1", BOS_WEBACTIONS));
        }
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(items));
    }

    /**
     * Unlike updateStatus, this always adds a message, choosing between the success and the
     * failure text. The remote method name is "UpdatePrintCount" with a capital U.
     */
    public void updatePrintCount(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String pkId = request.getParameter("id");
        String formId = request.getParameter("formid");
        String billTypeId = request.getParameter("billtypeid");
        log.debug("\u5f00\u59cb\u8c03\u7528\u5fae\u670d\u52a1\u6765\u66f4\u65b0\u6253\u5370\u6b21\u6570 , pkId: " + pkId);
        boolean successful = (boolean) DispatchServiceHelper.invokeBOSService(PRINT_SERVICE, "UpdatePrintCount", new Object[] {pkId, formId, billTypeId});
        log.debug("\u7ed3\u675f\u6253\u5370\u6b21\u6570 , \u7ed3\u679c\u4e3a: " + successful);
        Map<String, Object> items = new HashMap<>();
        items.put("pkId", pkId);
        items.put("formId", formId);
        items.put("billtypeid", billTypeId);
        items.put(SUCCESSFUL, successful);
        if (successful) {
            items.put(MESSAGE, ResManager.loadKDString("\u66f4\u65b0\u6253\u5370\u6b21\u6570\u6210\u529f\u3002", "PrintAction_4", BOS_ATTACHMENT));
        } else {
            items.put(MESSAGE, ResManager.loadKDString("\u66f4\u65b0\u6253\u5370\u6b21\u6570\u5931\u8d25\u3002", "PrintAction_5", BOS_ATTACHMENT));
        }
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(items));
    }

    /**
     * The input comes from a JSON body, not from query parameters. success is true only when the
     * returned id is not blank, so a null or whitespace-only id reports false.
     */
    public void registerService(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        checkModifyPermission();
        String postStr = getRequestPostStr(request);
        Map<String, String> mp = SerializationUtils.fromJsonString(postStr, Map.class);
        String accountId = mp.get(ACCOUNT_ID);
        String serviceId = mp.get(SERVICE_ID);
        String serviceName = mp.get("serviceName");
        log.debug("\u5f00\u59cb\u6ce8\u518c\u6253\u5370\u670d\u52a1, accountId = " + accountId + ", serviceId = " + serviceId);
        String id = (String) DispatchServiceHelper.invokeBOSService(PRINT_SERVICE, "registerService",
                new Object[] {accountId, serviceId, serviceName});
        Map<String, Object> items = new HashMap<>();
        items.put("id", id);
        // Example: id "abc" gives success=true; id null gives success=false while "id" is still
        // written as null.
        items.put("success", !StringUtils.isBlank(id));
        log.debug("\u6ce8\u518c\u6253\u5370\u670d\u52a1\u7ed3\u675f\uff0cService ID\u4e3a\uff1a" + id);
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(items));
    }

    /**
     * Needs only view permission, although it changes printer data on the service. The body is
     * JSON whose "printers" value is itself a JSON string, so it is parsed a second time. Example:
     * {"serviceId":"s1","printers":"{\"p1\":\"x\"}"}.
     */
    public void syncPrinter(HttpServletRequest request, HttpServletResponse response) throws IOException {
        checkViewPermission();
        String postStr = getRequestPostStr(request);
        Map<String, String> mp = SerializationUtils.fromJsonString(postStr, Map.class);
        String serviceId = mp.get(SERVICE_ID);
        Map<String, String> printers = SerializationUtils.fromJsonString(mp.get("printers"), Map.class);
        log.debug("\u5f00\u59cb\u8c03\u7528\u5fae\u670d\u52a1\u6765\u540c\u6b65\u914d\u7f6e\u3002");
        boolean isSuccessful = (boolean) DispatchServiceHelper.invokeBOSService(PRINT_SERVICE, "syncPrinter",
            new Object[]{serviceId, printers});
        Map<String, Object> items = new HashMap<>();
        if (isSuccessful) {
            items.put(MESSAGE, ResManager.loadKDString("\u540c\u6b65\u6253\u5370\u673a\u6210\u529f\u3002", "PrintAction_2", BOS_WEBACTIONS));
        } else {
            items.put(MESSAGE, ResManager.loadKDString("\u540c\u6b65\u6253\u5370\u673a\u5931\u8d25\u3002", "PrintAction_3", BOS_WEBACTIONS));
        }
        items.put(SUCCESSFUL, isSuccessful);
        log.debug("\u540c\u6b65\u6253\u5370\u673a\u7ed3\u675f\uff0c\u7ed3\u679c\u4e3a\uff1a" + isSuccessful);
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(items));
    }

    /**
     * Same body shape as syncPrinter plus accountId, but it requires modify permission and calls
     * the "syncConfig" remote method.
     */
    public void syncConfig(HttpServletRequest request, HttpServletResponse response) throws IOException {
        checkModifyPermission();
        String postStr = getRequestPostStr(request);
        Map<String, String> mp = SerializationUtils.fromJsonString(postStr, Map.class);
        String accountId = mp.get(ACCOUNT_ID);
        String serviceId = mp.get(SERVICE_ID);
        Map<String, String> printers = SerializationUtils.fromJsonString(mp.get("printers"), Map.class);
        log.debug("\u5f00\u59cb\u8c03\u7528\u5fae\u670d\u52a1\u6765\u540c\u6b65\u914d\u7f6e\u3002");
        boolean isSuccessful = (boolean) DispatchServiceHelper.invokeBOSService(PRINT_SERVICE, "syncConfig",
            new Object[]{accountId, serviceId, printers});
        Map<String, Object> items = new HashMap<>();
        if (isSuccessful) {
            items.put(MESSAGE, ResManager.loadKDString("\u540c\u6b65\u914d\u7f6e\u6210\u529f\u3002", "PrintAction_4", BOS_WEBACTIONS));
        } else {
            items.put(MESSAGE, ResManager.loadKDString("\u5df2\u540c\u6b65\u914d\u7f6e\u5931\u8d25\u3002", "PrintAction_5", BOS_WEBACTIONS));
        }
        items.put(SUCCESSFUL, isSuccessful);
        log.debug("\u540c\u6b65\u914d\u7f6e\u7ed3\u675f\uff0c\u7ed3\u679c\u4e3a\uff1a" + isSuccessful);
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(items));
    }

    /**
     * Reads the raw request body. When Content-Length is unknown (negative), it reads until end of
     * stream. Otherwise it reads at most contentLength bytes, so bytes beyond the declared length
     * are never consumed.
     */
    private static byte[] getRequestPostBytes(HttpServletRequest request) throws IOException {
        int contentLength = request.getContentLength();
        if (contentLength < 0) {
            return IOUtils.toByteArray(request.getInputStream());
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        InputStream in = request.getInputStream();
        int remaining = contentLength;
        // Each read asks for at most min(8192, remaining) bytes. Example: length 20000 reads 8192,
        // 8192 and then 3616. If the stream ends early, the loop stops and returns the shorter
        // array.
        while (remaining > 0) {
            int readlen = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (readlen == -1) {
                break;
            }
            bos.write(chunk, 0, readlen);
            remaining -= readlen;
        }
        return bos.toByteArray();
    }

    /**
     * Decodes the body with the request's declared charset and falls back to UTF-8 when the
     * request declares none. Used by registerService, syncPrinter and syncConfig.
     */
    private static String getRequestPostStr(HttpServletRequest request) throws IOException {
        byte[] buffer = getRequestPostBytes(request);
        String charEncoding = request.getCharacterEncoding();
        if (charEncoding == null) {
            charEncoding = "UTF-8";
        }
        return new String(buffer, charEncoding);
    }

    @Deprecated
    public void open (HttpServletRequest request, HttpServletResponse response) throws IOException {
    }

    @Deprecated
    public static void downLoadByUrl(String urlStr,String fileName,String savePath) throws IOException{
    }

    /**
     * Reads the whole input stream into a byte array.
     * @param inputStream the stream to read
     * @return the bytes read
     * @throws IOException if reading fails
     */
    @Deprecated
    public static byte[] readInputStream(InputStream inputStream) throws IOException {
        // The caller owns inputStream and must close it. Closing a ByteArrayOutputStream has no
        // effect, so toByteArray still works after close.
        byte[] buffer = new byte[1024];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while((len = inputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        bos.close();
        return bos.toByteArray();
    }

    /**
     * appId chooses which application's BosPrintBusinessService receives the call and defaults to
     * "bos". A blank bizType selects the zero-argument form of getDomainModel.
     */
    public void getDomainModel(HttpServletRequest request, HttpServletResponse response) throws IOException {
        checkViewPermission();
        String appId = request.getParameter("appId");
        appId = appId == null ? "bos" : appId;
        String bizType = request.getParameter("bizType");
        String formModel;
        if (StringUtils.isNotBlank(bizType)) {
            formModel = (String) DispatchServiceHelper.invokeBOSServiceByAppId(appId, "BosPrintBusinessService", "getDomainModel", new Object[] {bizType});
        } else {
            formModel = (String) DispatchServiceHelper.invokeBOSServiceByAppId(appId, "BosPrintBusinessService", "getDomainModel", new Object[0]);
        }
        // The returned string is written as the response body as it is, without being serialized
        // again, so the service is expected to return JSON text.
        ActionUtil.writeResponseJson(response, formModel);
    }


    /**
     * Stores an uploaded image for a print template and records it through the business service.
     * Every outcome, including an exception, is answered as JSON carrying STATUS "1" or "0".
     */
    public void upload(HttpServletRequest request, HttpServletResponse response) throws IOException {
        checkModifyPermission();
        // Matching is exact, so only all-lowercase or all-uppercase suffixes pass. Example: ".JPG"
        // is accepted while ".Jpg" is rejected.
        List<String> supportFormat = Arrays.asList(".jpg", ".JPG", ".png", ".PNG", ".jpeg", ".JPEG", ".bmp", ".BMP");
        Map<String, Object> result = new HashMap<>();
        try {
            String printtplid = request.getParameter("printtplid");
            // Form decoding turns '+' into a space, so spaces are turned back into '+' to restore
            // ids that contain plus signs.
            printtplid = printtplid.replaceAll(" ", "\\+");
            FileItem fileItem = FileItemParser.parseHttpRequest(request);
            String fileName = fileItem.getFileName();
            // fileSuffix keeps the dot, which is what supportFormat expects. The suffix built
            // below drops the dot.
            String fileSuffix = fileName.substring(fileName.lastIndexOf("."));
            if (supportFormat.contains(fileSuffix)) {
                String appId = request.getParameter("appId");
                appId = appId == null ? "bos" : appId;
                String FMT_IMAGE = "/%s/%s/%s/%s/%s/%s";
                String tenantId = RequestContext.get().getTenantId();
                String accountId = RequestContext.get().getAccountId();
                String userId = RequestContext.get().getUserId();
                String suffix = fileName.substring(fileName.lastIndexOf(".") + 1);
                // The path has the form /tenant/account/printtpl/yyyyMM/user/<uuid>.<suffix>. The
                // random UUID keeps the stored name unique even when two uploads have the same
                // file name.
                String path = String.format(FMT_IMAGE, tenantId, accountId, "printtpl", getDateStr(), userId,
                    UUID.randomUUID() + "." + suffix);
                FileItemExt fileItemExt = new FileItemExt(fileItem.getFileName(), path, fileItem.getInputStream());
                fileItemExt.setCreateNewFileWhenExists(true);
                fileItemExt.setSource(FileSource.PRINT_TPL_RESOURCE);
                String url = FileServiceFactory.getImageFileService().upload(fileItemExt);
                Map<String, Object> param = new HashMap<>();
                param.put("url", url);
                param.put("printtplid", printtplid);
                param.put("fileName", fileName);
                // saveFile receives the stored url, the template id and the original name, and
                // returns a numeric resource id. That id is then passed to setMetaRcPermission;
                // downloadRc checks the same id with checkMetaRcPermission.
                long rcId = (long) DispatchServiceHelper.invokeBOSServiceByAppId(appId, "BosPrintBusinessService", "saveFile", new Object[] {param});
                PrintPermissionUtil.setMetaRcPermission(Collections.singletonList(String.valueOf(rcId)));
                result.put("rcId", String.valueOf(rcId));
                result.put("fileName", fileName);
                result.put(STATUS, "1");
            } else {
                result.put(STATUS, "0");
                result.put(MESSAGE, ResManager.loadKDString("\u4ec5\u652f\u6301\u4e0a\u4f20.jpg,.jpeg,.png,.bmp\u7c7b\u578b\u7684\u56fe\u7247\u3002", "PrintAction_6", BOS_WEBACTIONS));
            }
        } catch (Exception e) {
            log.error(e);
            result.put(STATUS, "0");
            result.put(MESSAGE, e.getMessage());
        }
        String jsonResult = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(response, jsonResult);
    }

    /**
     * Returns year and month as yyyyMM, the month folder of upload paths. A new SimpleDateFormat
     * is made on each call because that class is not thread-safe.
     */
    private String getDateStr() {
        Calendar cale = Calendar.getInstance();
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMM");
        return sf.format(cale.getTime());
    }

    /**
     * Routes a download. Ctsy requests are redirected first. Then rcId takes precedence over
     * attachId: attachId with taskId selects downloadAttach, and attachId alone selects
     * downloadSingleImage. Example: rcId=5 together with attachId=a still goes to downloadRc.
     */
    public void download(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String rcId  = request.getParameter("rcId");
        String attachId = request.getParameter("attachId");
        String taskId = request.getParameter("taskId");
        request.getParameter("seq");
        try {
            if (CtsyActionDispatchServiceHelper.isCtsyRequest(request)) {
                CtsyActionDispatchServiceHelper.redirectHttpAction(request, response);
                return;
            }
            if (StringUtils.isNotEmpty(rcId)) {
                downloadRc(request, response);
            } else if (StringUtils.isNotEmpty(attachId) && StringUtils.isNotEmpty(taskId)) {
                downloadAttach(request, response);
            } else if (StringUtils.isNotEmpty(attachId) && StringUtils.isEmpty(taskId)) {
                downloadSingleImage(request, response);
            } else {
                writeErrorMessage(response, "param is illegal, please check.");
            }
        } catch (Exception e) {
            writeErrorMessage(response, e.getMessage());
            log.error(e);
        }
    }

    /**
     * Looks up a result by attachId alone through loopGetPrtResult with 5000L. Both the task
     * result and the attachment must be present, otherwise it fails with "File Not Exist". The
     * file is always served inline from the temp file cache.
     */
    private void downloadSingleImage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String attachId = request.getParameter("attachId");
        Tuple<PrtTaskResult, PrtTaskResult.Attach> tuple = PrtTaskResultServiceHelper.loopGetPrtResult(attachId, 5000L);
        PrtTaskResult prtResult = tuple.item1;
        PrtTaskResult.Attach attach = tuple.item2;
        if (prtResult != null && attach != null) {
            boolean isMobile = StringUtils.equals(request.getParameter("isMobile"),"true");
            // isMobile is true only for the exact string "true"; any other value, or a missing
            // parameter, counts as false.
            boolean hasPermission = PrintPermissionUtil.checkPermission(isMobile, prtResult);

            if(!hasPermission){
                log.debug("PrtTaskResult:" + SerializationUtils.toJsonString(prtResult));
                throw new KDException(new ErrorCode("NO Permission!", ResManager.loadKDString("\u65e0\u8bbf\u95ee\u6743\u9650!", "AttachmentAction_11", BOS_WEBACTIONS)));
            }

            String filePath = attach.getFilePath();
            String fileName = attach.getFileName();
            setDownloadResponseHeader(response, fileName, false);
            getAttachmentFromTempFileCache(response, filePath);
        } else {
            throw new KDException(new ErrorCode("File Not Exist", ResManager.loadKDString("\u9644\u4ef6\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5\u3002", "PrintAction_2", BOS_ATTACHMENT)));
        }
    }

    /**
     * Loads the task result by taskId. The tempAttach flag is true only for the exact string
     * "true". The permission check runs before the attachment list is searched, so a caller
     * without access learns nothing about which attachments exist.
     */
    private void downloadAttach(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String taskId = request.getParameter("taskId");
        String attachId = request.getParameter("attachId");
        String tempAttach = request.getParameter("tempAttach");
        boolean isMobile = StringUtils.equals(request.getParameter("isMobile"),"true");

        PrtTaskResult prtResult = PrtTaskResultServiceHelper.getPrtResult(taskId, StringUtils.equals(tempAttach, "true"));
        if (prtResult == null) {
            throw new KDException(new ErrorCode("File Not Exist", ResManager.loadKDString("\u9644\u4ef6\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5\u3002", "PrintAction_2", BOS_ATTACHMENT)));
        }
        boolean hasPermission = PrintPermissionUtil.checkPermission(isMobile, prtResult);
        if (!hasPermission) {
            log.debug("PrtTaskResult:" + SerializationUtils.toJsonString(prtResult));
            throw new KDException(new ErrorCode("NO Permission!", ResManager.loadKDString("\u65e0\u8bbf\u95ee\u6743\u9650!", "AttachmentAction_11", BOS_WEBACTIONS)));
        }

        List<PrtTaskResult.Attach> attachList = prtResult.getAttach();
        PrtTaskResult.Attach attach = null;
        // Takes the first attachment whose id equals attachId. If none matches, it falls through
        // to the "File Not Exist" error below.
        for (PrtTaskResult.Attach att : attachList) {
            if (StringUtils.equals(attachId, att.getAttachId())) {
                attach = att;
                break;
            }
        }
        if (attach == null) {
            throw new KDException(new ErrorCode("File Not Exist", ResManager.loadKDString("\u9644\u4ef6\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5\u3002", "PrintAction_2", BOS_ATTACHMENT)));
        }
        String filePath = attach.getFilePath();
        String fileName = attach.getFileName();
        // Only downloadAttach="true" forces the generic binary content type. Any other value keeps
        // the type derived from the file name.
        String forceDownload = request.getParameter("downloadAttach");
        setDownloadResponseHeader(response, fileName,  "true".equals(forceDownload));
        // disk type "2" means the file lives in the temporary file cache
        if("2".equals(prtResult.getDiskType())){
            getAttachmentFromTempFileCache(response, filePath);
        } else {
            FileServiceFactory.getAttachmentFileService().download(filePath, response, request.getHeader("USER-AGENT"));
        }
    }

    /**
     * Streams a temp-cached file into the response in 2048-byte copies. A null stream, meaning the
     * cache has no such file, raises KDBizException. try-with-resources closes only the input
     * stream; the response stream stays open.
     */
    private void getAttachmentFromTempFileCache(HttpServletResponse response, String filePath) throws IOException {
        ServletOutputStream outputStream = response.getOutputStream();
        try (InputStream inputStream = PrintFileUtil.getFileInputStream(filePath, "2")){
            if(inputStream != null){
                IOUtils.copy(inputStream, outputStream, 2048);
            } else {
                throw new KDBizException("Temp File Is Expired or Not Exist.");
            }
            // SC_OK is set only after the copy has finished without error.
            response.setStatus(HttpServletResponse.SC_OK);
        }
    }

    /**
     * Sets the content type, a 72-hour Expires header, and an inline Content-Disposition.
     * forceDownload changes only the content type, never the disposition.
     */
    private void setDownloadResponseHeader(HttpServletResponse response, String fileName, boolean forceDownload)
        throws UnsupportedEncodingException {
        response.setCharacterEncoding("UTF-8");
        String contentType = AttachmentUtil.getFileContentType(fileName);
        // a generic binary type makes the browser save the file instead of displaying it
        if (forceDownload) {
            contentType = "application/octet-stream";
        }
        response.setContentType(contentType);
        // 72 h × 60 × 60 × 1000 = 259,200,000 ms added to the current time.
        response.setDateHeader("Expires", System.currentTimeMillis() + 72L * 60L * 60L * 1000L);
        String encodeFileName = URLEncoder.encode(fileName, "UTF-8");
        // URLEncoder writes spaces as '+', which is rewritten to "%20". Example: "a b.pdf" becomes
        // "a%20b.pdf", and that encoded value fills both the filename and the filename*
        // parameters.
        encodeFileName = String.valueOf(encodeFileName).replaceAll("\\+", "%20");
        String contentValue = String.format("inline; filename=\"%s\";filename*=utf-8''%s", encodeFileName,encodeFileName);
        response.setHeader("Content-Disposition", contentValue);
    }




    /**
     * Serves a stored template resource by its numeric rcId. A non-numeric rcId makes
     * Long.parseLong throw, and download turns that into an error JSON. An empty or null info map
     * is answered with an error JSON, not an exception.
     */
    private void downloadRc(HttpServletRequest request, HttpServletResponse response) throws IOException {
        long IMAGE_CACHE_MILLSECONDS = 72L * 60L * 60L * 1000L;
        // Measured in seconds, because max-age takes seconds: 31,536,000. Expires below multiplies
        // it by 1000 to get milliseconds.
        long FONT_CACHE_SECONDS = 365L * 24L * 60L * 60L;
        String appId = request.getParameter("appId");
        appId = appId == null ? "bos" : appId;
        String rcId = request.getParameter("rcId");
        Map<String, Object> rcInfo = (Map<String, Object>) DispatchServiceHelper.invokeBOSServiceByAppId(appId, "BosPrintBusinessService", "getFileInfo", new Object[] {Long.parseLong(rcId)});
        if (rcInfo == null || rcInfo.isEmpty()) {
            writeErrorMessage(response, ResManager.loadKDString("\u6587\u4ef6\u4e0d\u5b58\u5728", "PrintAction_1", BOS_ATTACHMENT));
            return;
        }
        String path = (String) rcInfo.get("url");
        String fileName = (String) rcInfo.get("fileName");
        String userAgent = request.getHeader("USER-AGENT");
        response.setCharacterEncoding("UTF-8");
        boolean isImage;
        String contentType = AttachmentUtil.getFileContentType(fileName);
        response.setContentType(contentType);
        // A generic binary type is accepted only for .ttf and .ttc extensions, compared
        // case-insensitively. These are sent as an attachment with a one-year cache lifetime.
        // Every other binary resource is refused with "NO Permission!".
        if ("application/octet-stream".equals(contentType)) {
            // only font files may be served as binary resources
            String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
            if (StringUtils.equalsIgnoreCase("ttf", ext)
                    || StringUtils.equalsIgnoreCase("ttc", ext)) {
                String dispositionPrefix = "attachment;filename*=UTF-8''";
                response.addHeader("Content-Disposition", dispositionPrefix + URLEncoder.encode(fileName, "UTF-8").replaceAll("\\+", "%20"));
                response.setDateHeader("Expires", System.currentTimeMillis() + FONT_CACHE_SECONDS * 1000L);
                response.setHeader("Cache-Control", "max-age=" + FONT_CACHE_SECONDS);
                isImage = false;
            } else {
                throw new KDException(new ErrorCode("NO Permission!", ResManager.loadKDString("\u65e0\u8bbf\u95ee\u6743\u9650!", "AttachmentAction_11", BOS_WEBACTIONS)));
            }
        } else {
            // Any other content type is treated as an image. The resource permission check is
            // skipped only when powerscope is the string "1". A numeric 1 does not match, so it
            // still triggers the check.
            Object powerscope = rcInfo.get("powerscope");
            if(!"1".equals(powerscope)) {
                boolean hasPermission = PrintPermissionUtil.checkMetaRcPermission(rcId);
                if(!hasPermission){
                    throw new KDException(new ErrorCode("NO Permission!", ResManager.loadKDString("\u65e0\u8bbf\u95ee\u6743\u9650!", "AttachmentAction_11", BOS_WEBACTIONS)));
                }
            }
            isImage = true;
            // Images get a 72-hour Expires header and no Cache-Control header.
            response.setDateHeader("Expires", System.currentTimeMillis() + IMAGE_CACHE_MILLSECONDS);
        }
        if (StringUtils.isNotEmpty(path)) {
            // Removes every ".." sequence from the stored url before it reaches the file service.
            // Example: "a/../b" becomes "a//b".
            path = path.replace("..","");
            if (isImage) {
                FileServiceFactory.getImageFileService().download(path, response, userAgent);
            } else {
                FileServiceFactory.getAttachmentFileService().download(path, response, userAgent);
            }
        } else {
            // With no url, the bytes stored inline under "data" are written directly, and no
            // Content-Disposition is added on this path.
            byte[] bytes = (byte[]) rcInfo.get("data");
            ServletOutputStream outputStream = response.getOutputStream();
            outputStream.write(bytes);
        }
    }


    /**
     * Kept only to reject every call with the no-permission message.
     */
    @Deprecated
    public void deleteFile(HttpServletRequest request, HttpServletResponse response) throws IOException {
        throw new KDBizException(ResManager.loadKDString("\u65e0\u6743\u9650\u8bbf\u95ee\u6253\u5370\u6a21\u677f", "PrintAction_3", BOS_ATTACHMENT));
    }

    /**
     * Writes {"status":"error","description":<message>}. download and downloadRc report failures
     * with this shape.
     */
    private void writeErrorMessage(HttpServletResponse response, String errorMessage) throws IOException {
        Map<String, String> result = new HashMap<>();
        result.put(STATUS, ERROR);
        result.put(DESCRIPTION, errorMessage);
        String jsonResult = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(response, jsonResult);
    }

    /**
     * Requires view permission. It reads the whole body by hand, parses it as JSON, and sends
     * formulaData, an optional dataSource and tplVersion to validatePrintFormula on the chosen
     * app.
     */
    public void validatePrintFormula(HttpServletRequest request, HttpServletResponse response) throws IOException {
        checkViewPermission();
        String appId = request.getParameter("appId");
        appId = appId == null ? "bos" : appId;
        ServletInputStream is = request.getInputStream();
        // nRead starts at 1 only so that the loop runs at least once. The loop ends when read
        // returns 0 or -1.
        int nRead = 1;
        int nTotalRead = 0;
        byte[] bytes = new byte[10240];
        while (nRead > 0) {
            nRead = is.read(bytes, nTotalRead, bytes.length - nTotalRead);
            if (nRead > 0) {
                nTotalRead = nTotalRead + nRead;
            }
            // The buffer doubles whenever it is full. Example: a 25,000-byte body fills 10,240
            // bytes, grows to 20,480, fills again, grows to 40,960, and takes the last 4,760
            // bytes.
            if (nTotalRead == bytes.length) {
                bytes = Arrays.copyOf(bytes, bytes.length * 2);
            }
        }
        // Decoded as UTF-8 whatever charset the request declares.
        String requestParamString = new String(bytes, 0, nTotalRead, "utf-8");

        Map<String, Object> requestParam = SerializationUtils.fromJsonString(requestParamString, Map.class);
        String cellType = (String) requestParam.get("cellType");
        // dataSource is forwarded only for cells of type "Detail"; for every other cell type it is
        // null.
        String dataSource = "Detail".equals(cellType) ? (String) requestParam.get("dataSource") : null;
        String tplVersion = (String) requestParam.get("tplVersion");
        List<Object> formulaData = (List<Object>) requestParam.get("formulaData");
        if (!formulaData.isEmpty()) {
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper
                    .invokeBOSServiceByAppId(appId, "BosPrintBusinessService", "validatePrintFormula", new Object[] {formulaData, dataSource, tplVersion});
            String jsonResult = SerializationUtils.toJsonString(result);
            ActionUtil.writeResponseJson(response, jsonResult);
        } else {
            // An empty formulaData list gets a plain text reply instead of a JSON object.
            ActionUtil.writeResponseJson(response, "do not enter the content.");
        }
    }

    /**
     * Enforces nothing unless the tenant property print.limit is exactly "true". When it is, the
     * current user's function permission on bos_manageprinttpl is checked with org id 0, and only
     * a result of 1 counts as granted.
     */
    private static boolean checkPermission(String permissionItemId) {
        String limit = SystemPropertyUtils.getProptyByTenant("print.limit", RequestContext.get().getTenantId());
        if(limit != null && "true".equals(limit)) {
            long userId = Long.parseLong(RequestContext.get().getUserId());
            int flag = PermissionServiceHelper.checkFunctionPermission(userId, 0L, BOS_MANAGEPRINTTPL, permissionItemId);
            return flag == 1;
        }
        return true;
    }

    /**
     * Throws KDBizException unless checkPermission grants the fixed permission item used for
     * modifying print setup. The handlers that change jobs, services, configuration or uploads
     * call it first.
     */
    private void checkModifyPermission(){
        boolean isHasPermisson = checkPermission("4715a0df000000ac");
        if (!isHasPermisson) {
            throw new KDBizException(ResManager.loadKDString("\u65e0\u6743\u9650\u8bbf\u95ee\u6253\u5370\u6a21\u677f", "PrintAction_3", BOS_ATTACHMENT));
        }
    }

    /**
     * Uses a different fixed permission item from checkModifyPermission but the same message. It
     * guards the read-side handlers and syncPrinter.
     */
    private void checkViewPermission(){
        boolean isHasPermisson = checkPermission("47150e89000000ac");
        if (!isHasPermisson) {
            throw new KDBizException(ResManager.loadKDString("\u65e0\u6743\u9650\u8bbf\u95ee\u6253\u5370\u6a21\u677f", "PrintAction_3", BOS_ATTACHMENT));
        }
    }

}
