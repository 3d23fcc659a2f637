/*
 * Serves HTTP endpoints for files held in the platform's temp file cache. print streams a cached
 * file inline as a PDF. download streams it as an attachment, but only after a rate limit check, a
 * permission check, a temp file check and a one-time link check. remove only answers success, and
 * testPut stores request text in the cache and returns its URL. print, download and remove first
 * offer the request to the Ctsy dispatch helper and return if it handled it; one-time link state
 * is shared across servers through a distributed cache entry keyed by the id parameter.
 */
package kd.bos.cache.tempfile;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Base64;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.attachment.util.AttachExceptionHandler;
import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.attachment.util.AttachmentPreviewUtil;
import kd.bos.form.watermark.common.WaterMarkKit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.attachment.extend.action.FileActionExtensionFactory;
import kd.bos.service.attachment.extend.permission.FilePermissionExtensionFactory;
import kd.bos.service.attachment.extend.permission.FilePermissionParam;
import kd.bos.service.attachment.extend.permission.FileTypeEnum;
import kd.bos.service.attachment.extend.permission.PermissionResult;
import kd.bos.web.actions.AttachmentAction;
import kd.bos.web.actions.utils.AttachmentUtil;
import kd.bos.web.actions.utils.CtsyActionDispatchServiceHelper;
import kd.bos.web.actions.utils.EncryptDownloadUtil;
import kd.bos.web.actions.utils.FileOperationLog;
import kd.bos.web.actions.utils.FilePremissionUtil;
import kd.bos.web.actions.utils.FileReqLimitUtil;

/**
 * 基于Http的临时文件缓存web接口。
 */
public class TempFileWebAction {

	private static Log log = LogFactory.getLog(TempFileWebAction.class);

	/**
	 * Body sent by print when the cache download throws a KDException whose error code is exactly
	 * "NO Permission!".
	 */
	private static final String errorMessage = "{'success':'false';'errorCode':'NO Permission!'}";

	private static final String notFoundMessage = "{'success':'false';'errorCode':'File NotFound'}";

	/**
	 * Prefix of the distributed cache key that holds one-time link state; the id request parameter
	 * is appended directly to it.
	 */
	private static final String IS_LOSE_EFFICACY = "is_Lose_Efficacy";

	private static final String BOS_ATTACHMENT = "bos-attachment";

	/**
	 * Shared distributed cache, created once when the class loads, used only by dealDisposableUrl.
	 */
	private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

	public TempFileWebAction() {
	}

	/**
	 * 打印
	 */
	public void print(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// If the dispatch helper throws, the error is only logged and the request falls through to
		// local handling.
		try {
			if (CtsyActionDispatchServiceHelper.isCtsyRequest(request)) {
				CtsyActionDispatchServiceHelper.redirectHttpAction(request, response);
				return;
			}
		}
		catch (Exception e) {
			log.error("tempfile print ctsy dispatch failed", e);
		}

		// Set before any body is written; on the not-found path writeResponseJson replaces it with
		// a JSON content type.
		response.setContentType("application/pdf");

		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		// Only a TempFileCacheDownloadable can turn the request into file content, so any other
		// cache implementation fails with a RuntimeException naming both classes.
		if (!(cache instanceof TempFileCacheDownloadable)) {
			throw new RuntimeException(cache.getClass().getName() + " must implements " + TempFileCacheDownloadable.class.getName());
		}
		TempFileCacheDownloadable downloader = (TempFileCacheDownloadable) cache;
		TempFileCacheDownloadable.Content content = null;
		try {

			content = downloader.download(request);

		} catch (KDException e) {

			// Only the permission error is answered here; any other KDException is swallowed,
			// content stays null, and the client receives the not-found body.
			if (e.getErrorCode() != null && "NO Permission!".equals(e.getErrorCode().getCode())) {

				writeResponseJson(response, errorMessage);

				return;

			}

		}
		if (content == null) {
			writeResponseJson(response, notFoundMessage);
			return;
		}

		try {
			// URLEncoder turns spaces into '+', which is rewritten to %20, so "my report.pdf"
			// becomes my%20report.pdf; the same value fills both the plain filename and the
			// filename* form.
			String encodeFileName = URLEncoder.encode(content.getFilename(), "UTF-8").replaceAll("\\+", "%20");
			String contentValue = String.format("inline; filename=\"%s\";filename*=utf-8''%s", encodeFileName, encodeFileName);
			response.setHeader("Content-Disposition", contentValue);

			// An IOException during the copy is logged rather than rethrown, and by then the
			// headers may already be committed.
			try (OutputStream out = new BufferedOutputStream(response.getOutputStream());
					InputStream input = content.getInputStream()) {
				ByteStreams.copy(input, out);
				out.flush();
			}
		}
		catch (IOException e) {
			log.error(String.format("error when download %s", request.getRequestURI() + "?" + request.getQueryString()), e);
		}
	}

	/**
	 * 下载
	 */
	public void download(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			if (CtsyActionDispatchServiceHelper.isCtsyRequest(request)) {
				CtsyActionDispatchServiceHelper.redirectHttpAction(request, response);
				return;
			}
		}
		catch (Exception e) {
			log.error("tempfile download ctsy dispatch failed", e);
		}

		// Runs before any cache or permission work; true means the download limit is exceeded, and
		// a tip message is written instead.
		if (FileReqLimitUtil.checkLimitReq("download", 0)) {
			AttachmentAction.writeErrorMessage(response, AttachmentUtil.getUploadOrDownloadLimitTips("downloadlimit"));
			return;
		}
		//临时文件缓存类型校验
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		if (!(cache instanceof TempFileCacheDownloadable)) {
			throw new RuntimeException(cache.getClass().getName() + " must implements " + TempFileCacheDownloadable.class.getName());
		}
		//组织url
		StringBuffer url = request.getRequestURL();
		if (request.getQueryString() != null) {
			url.append("?").append(request.getQueryString());
		}
		//服务校验
		FilePermissionParam filePermissionParam = new FilePermissionParam(request.getParameter("fId"), request.getParameter("appId"), url.toString(), FileTypeEnum.TEMPFILE, request);
		PermissionResult permissionResult = FilePermissionExtensionFactory.getFilePermissionExtension().checkPermission(filePermissionParam);
		if (!permissionResult.getHasPermission()) {
			AttachmentAction.writeErrorMessage(response, permissionResult.getMsg());
			return;
		}
		//文件下载
		TempFileCacheDownloadable downloader = (TempFileCacheDownloadable) cache;
		TempFileCacheDownloadable.Content content = null;
		String fileName = request.getParameter("fileName");
		// Becomes TRUE only after the body has been written completely, and the finally block
		// records a download log only in that case.
		Boolean success = Boolean.FALSE;
		try {
			try {
				// The order matters: the temp file check runs first, then the one-time link is
				// consumed, then the content is fetched, so a link is marked as used even if no
				// content is then found.
				FilePremissionUtil.checkTempFile(request, true);
				dealDisposableUrl(request);
				content = downloader.download(request);
			} catch (KDException e) {
				log.error(e);
				// If the handler reports that it answered the exception, stop; otherwise content
				// stays null and the not-found body is sent.
				if (AttachExceptionHandler.dealException(e, response)) {
					return;
				}
			}
			if (content == null) {
				writeResponseJson(response, notFoundMessage);
				return;
			}
			response.setCharacterEncoding("UTF-8");
			response.setContentType("application/octet-stream");
			// A non-blank fileName request parameter takes precedence over the name stored with
			// the cached content.
			if (StringUtils.isBlank(fileName)) {
				fileName = content.getFilename();
			}
			String agent = request.getHeader("USER-AGENT");
			fileName = FileActionExtensionFactory.getFileActionExtension().getFileName(fileName);
			boolean isFireFox = agent != null && agent.toLowerCase().indexOf("firefox") > 0;
			fileName = FileSecurityUtil.getSecurityHeader(fileName);
			String rFileName;
			// fileHeader=1 gets a plain percent-encoded filename, Firefox gets a Base64
			// encoded-word such as =?UTF-8?B?...?=, and every other client gets filename* with %20
			// for spaces.
			if (checkIsWpsEdit(request)) {
				rFileName = URLEncoder.encode(fileName, "UTF-8").replaceAll("\\+", "%20");
				response.addHeader("Content-Disposition", "attachment;filename=" + rFileName);
			} else if (isFireFox) {
				rFileName = "=?UTF-8?B?" + (new String(Base64.getEncoder().encode(fileName.getBytes("UTF-8")))) + "?=";
				response.addHeader("Content-Disposition", "attachment;filename=" + rFileName);
			} else {
				rFileName = URLEncoder.encode(fileName, "UTF-8");
				response.addHeader("Content-Disposition", "attachment;filename*=UTF-8''" + rFileName.replaceAll("\\+", "%20"));
			}
			try (OutputStream out = new BufferedOutputStream(response.getOutputStream());
					InputStream tempInputStream = content.getInputStream()) {
				String encryptPassword = request.getParameter("password");
				// With a password, EncryptDownloadUtil writes the response from the raw stream
				// itself, so the buffered out stream stays empty.
				if (StringUtils.isNotBlank(encryptPassword)) {
					EncryptDownloadUtil.encryptDownLoad(request, response, null, fileName, encryptPassword, tempInputStream);
					success = Boolean.TRUE;
				} else {
					InputStream waterMarked = this.addWaterMark(fileName, request, tempInputStream);
					ByteStreams.copy(waterMarked, out);
					out.flush();
					success = Boolean.TRUE;
				}
			} catch (IOException e) {
				log.error(String.format("error when download %s", request.getRequestURI() + "?" + request.getQueryString()), e);
			}
		} finally {
			doFileDownloadLog(success, request, fileName);
		}
	}

	/**
	 * 处理一次性的url
	 */
	private void dealDisposableUrl(HttpServletRequest request) {
		// A missing id parameter is appended as the text "null", so all such requests share one
		// key.
		String redisKey = IS_LOSE_EFFICACY + request.getParameter("id");
		String flag = (String) redisCache.get(redisKey);
		// 如果未过期将其置为true
		if (StringUtils.equals("false", flag)) {
			redisCache.put(redisKey, "true");
		} else if (StringUtils.equals("true", flag)) {
			throw new KDException(new ErrorCode("Invalid Path!", ResManager.loadKDString("文件下载链接失效！", "AttachmentAction_29", BOS_ATTACHMENT, new Object[0])), new Object[0]);
		}
	}

	/**
	 * 判断是否添加下载水印
	 */
	private InputStream addWaterMark(String fileName, HttpServletRequest request, InputStream tempInputStream) {
		// source=preview suppresses the watermark even when WaterMarkKit says one should be added.
		boolean isFromYunPan = StringUtils.equals(request.getParameter("source"), "preview");
		boolean fromOnlyOffice = AttachmentPreviewUtil.fromOnlyOfficeDownLoad(request);
		boolean isAddDownloadWaterMark = WaterMarkKit.isAddDownloadWaterMark(fileName, request, fromOnlyOffice);
		if (isAddDownloadWaterMark && !isFromYunPan ) {
			return WaterMarkKit.addWaterMark(request, fileName, tempInputStream);
		}
		return tempInputStream;
	}


	private void doFileDownloadLog(Boolean success, HttpServletRequest request, String fileName) {
		// Unboxing cannot fail here, because download always passes a non-null Boolean.
		if (success) {
			FileOperationLog.getInstance().createAttachLog(request, fileName);
		}
	}

	private boolean checkIsWpsEdit(HttpServletRequest request) {
		String fileHeader = request.getParameter("fileHeader");

		// Only the exact value "1" selects the WPS edit header form; a missing parameter does not
		// match.
		return StringUtils.equals("1", fileHeader);
	}

	/**
	 * 写json到客户端
	 */
	@SuppressWarnings("resource")
	public void writeResponseJson(ServletResponse response, CharSequence result) throws IOException {
		response.setContentType("text/json;charset=utf-8");
		// Closing the writer also closes the response output stream, so nothing can be written to
		// the response after this call.
		try (Writer writer = new OutputStreamWriter(new BufferedOutputStream(response.getOutputStream()), "utf-8")) {
			writer.write(result.toString());
			writer.flush();
		}
	}

	/**
	 * web调试接口，用来web status检验。
	 */
	public void testPut(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String content = request.getParameter("content");
		String filename = request.getParameter("filename");
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		// A null content parameter is stored as an empty byte array.
		String url = cache.saveAsUrl(filename, (content == null ? "" : content).getBytes(Charsets.UTF_8), 300000);
		// The returned URL is inserted without quotes.
		String result = "{'success':'true';'url':" + url + "}";
		writeResponseJson(response, result);
	}

	/**
	 * 移除接口，仅返回成功状态
	 */
	public void remove(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			if (CtsyActionDispatchServiceHelper.isCtsyRequest(request)) {
				CtsyActionDispatchServiceHelper.redirectHttpAction(request, response);
				return;
			}
		}
		catch (Exception e) {
			log.error("tempfile remove ctsy dispatch failed", e);
		}

		// Nothing is removed from the cache; every locally handled request is told it succeeded.
		String result = "{\"status\":\"success\"}";
		writeResponseJson(response, result);
	}
}
