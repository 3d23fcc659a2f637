/*
 * Answers WPS v3 callbacks for previewing and editing attachments. It builds per-file info,
 * permissions, a download URL and an optional watermark, and keeps them as JSON in a distributed
 * cache that later callbacks read from. The entry points getPreviewResult and getWpsV3FileId
 * resolve a path, check the file type for previews and fill the cache, and this must happen before
 * callBackDispatch can answer for that file id. Cache keys are the file id prefixed with PREVIEW
 * or EDIT. Preview entries live five minutes and edit entries eight hours, and every cache hit in
 * callBackDispatch renews that lifetime. The X-User-Query header decides whether a callback is a
 * preview or an edit, and it also names the page that is told about uploaded edits.
 */
package kd.bos.svc.attachment.wps.v3;

import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileItemParser;
import kd.bos.form.attachment.util.AttachmentPreviewUtil;
import kd.bos.form.attachment.util.SupportPreviewTypeConstant;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.svc.attachment.preview.WpsPreviewHandle;
import kd.bos.svc.attachment.preview.WpsPreviewInfo;
import kd.bos.svc.attachment.wps.dto.WpsUserInfo;
import kd.bos.svc.attachment.wps.edit.WpsEditHandle;
import kd.bos.svc.attachment.wps.pri.dto.Watermark;
import kd.bos.svc.attachment.wps.v3.dto.FileDownLoadVo;
import kd.bos.svc.attachment.wps.v3.dto.FileInfoVo;
import kd.bos.svc.attachment.wps.v3.dto.PermissionVo;
import kd.bos.svc.attachment.wps.v3.dto.WpsCacheVo;
import kd.bos.svc.attachment.wps.v3.dto.WpsResponseVo;
import kd.bos.url.UrlService;
import kd.bos.web.actions.utils.AttachmentUtil;
import kd.bos.web.actions.utils.FilePathUtil;

import org.apache.commons.lang.StringUtils;

public class WpsV3Handle extends WpsPreviewHandle {
	private static final Log log = LogFactory.getLog(WpsV3Handle.class);
	/**
	 * Each entry holds the JSON form of a WpsCacheVo and is shared across nodes through the
	 * distributed cache.
	 */
	private static final DistributeSessionlessCache wpsV3CallbackFileInfo = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("wpsV3CallbackFileInfo", new DistributeCacheHAPolicy(true, true));

	// method: 1 file info, 2 permission, 3 download url, 4 upload, 5 users, 6 watermark
	public static String callBackDispatch(HttpServletRequest request, String method){
		String requestUri = request.getRequestURI();
		log.debug("wps v3 callback get requestUri is:" + requestUri);
		// For file info the id is the last URI segment, while every other method has one more
		// segment after the id, so a URI ending /abc/x yields abc for methods other than 1.
		String[] splits = requestUri.split("/");
		String fileId = splits[splits.length - 1];
		if(! "1".equals(method)){
			fileId = splits[splits.length - 2];
		}
		log.debug("wps v3 call back get file id is:"+fileId);

		String cacheInfo;
		// An absent or empty root page id marks a preview callback, which reads the PREVIEW key;
		// otherwise the EDIT key is used.
		boolean isPreview = StringUtils.isBlank(getIdentifyParam(request));
		if(isPreview){
			cacheInfo = (String) wpsV3CallbackFileInfo.get("PREVIEW"+fileId);
			if(StringUtils.isNotEmpty(cacheInfo)){
				// Putting the same value back renews the five-minute preview lifetime, so a
				// preview stays answerable while callbacks keep coming.
				wpsV3CallbackFileInfo.put("PREVIEW"+fileId, cacheInfo, 5, TimeUnit.MINUTES);
			}
		}else{
			log.debug("wps v3 get cache info is edit");
			cacheInfo = (String) wpsV3CallbackFileInfo.get("EDIT"+fileId);
			if(StringUtils.isNotEmpty(cacheInfo)){
				// Each edit callback likewise restarts the eight-hour lifetime.
				wpsV3CallbackFileInfo.put("EDIT"+fileId, cacheInfo, 8, TimeUnit.HOURS);
			}
		}
		log.debug("wps v3 call back get fileInfo from cache is:"+cacheInfo);
		WpsResponseVo responseVo = new WpsResponseVo();
		if(StringUtils.isNotEmpty(cacheInfo)) {
			WpsCacheVo cacheVo = SerializationUtils.fromJsonString(cacheInfo, WpsCacheVo.class);
			responseVo.setCode(0);
			String logStr = "";
			// For method 4 the uploaded body is stored and the page notified first, then the
			// unchanged cached file info, with the same version, is returned.
			if("1".equals(method)){
				logStr = "get file info";
				responseVo.setData(cacheVo.getFileInfoVo());
			}else if("2".equals(method)){
				logStr = "get permission info";
				responseVo.setData(cacheVo.getPermissionVo());
			}else if("3".equals(method)){
				logStr = "get url info";
				responseVo.setData(cacheVo.getUrl());
			}else if("4".equals(method)){
				logStr = "upload file";
				dealEditedFile(request, fileId);
				responseVo.setData(cacheVo.getFileInfoVo());
			}else if("5".equals(method)){
				logStr = "users";
				responseVo.setData(getUserInfo(request));
			}else if("6".equals(method)){
				logStr = "watermark";
				responseVo.setData(cacheVo.getWatermark());
			}
			log.debug("wps v3 call back "+logStr);
		}else{
			// The users lookup needs no cached file, so method 5 still answers after the entry
			// expires; every other method gets code -1 with an empty FileInfoVo.
			if("5".equals(method)){
				log.debug("wps v3 call back users");
				responseVo.setData(getUserInfo(request));
			}else{
				responseVo.setCode(-1);
				responseVo.setData(new FileInfoVo());
			}
		}
		return SerializationUtils.toJsonString(responseVo);
	}

	public static Map<String, Object> getPreviewResult(String path) throws Exception{
		// Uses a fresh Watermark, which is cached only if its value is non-empty.
		return getPreviewResult(path, new Watermark());
	}

	public static Map<String, Object> getPreviewResult(String path, Watermark watermark) throws Exception {
		String fileId = generateFileInfo(path, true, watermark);
		Map<String,Object> result = new HashMap<>();
		result.put("fileId", fileId);
		result.put("status", "success");
		result.put("support", true);
		// NOTSUPPORT is the sentinel returned by generateFileInfo for a file type outside the WPS
		// v3 preview list, and it is still placed under fileId.
		if("NOTSUPPORT".equals(fileId)){
			result.put("status", "error");
			result.put("support", false);
		}
		return result;
	}

	public static String getWpsV3FileId(String url, Boolean isPreview) throws Exception {
		String path;
		// Temporary-file download URLs serve as the path unchanged; other URLs carry the
		// attachment path in their path parameter, which is URL-decoded and normalized.
		if(url.contains("tempfile/download.do?configKey")){
			path = url;
		}else{
			path = UrlUtil.getParam(url, "path");
			path = FilePathUtil.dealPath(URLDecoder.decode(path, "UTF-8"), "attach");
			log.debug("getWpsV3FileId path is:" + path);
			// Only the first double slash is replaced, so //a/b becomes /a/b.
			if(path.startsWith("//")){
				path = path.replaceFirst("//","/");
			}
		}
		// This route never adds a watermark.
		return generateFileInfo(path, isPreview, new Watermark());
	}

	private static String generateFileInfo(String path, boolean isPreview, Watermark watermark) throws Exception {
		// Looks up the name, size, id and download URL for the path through the inherited query.
		WpsPreviewInfo wpsPreviewInfo = queryBillFillMapping(path);
		String fileName = wpsPreviewInfo.getName();
		log.debug("wps v3 generateFileInfo get filename is:" + fileName);
		// The extension is everything after the last dot, and a name without a dot yields the
		// whole name because lastIndexOf returns -1. Edit sessions skip this check.
		if(isPreview && ! supportWpsV3Preview(fileName.substring(fileName.lastIndexOf(".")+1))){
			return "NOTSUPPORT";
		}
		if(path.contains("tempfile/download.do?configKey")){
			// Temporary files get a fresh 32-character hex id, so each session gets its own cache
			// key.
			wpsPreviewInfo.setId(UUID.randomUUID().toString().replace("-",""));
		}
		generateFileInfoAndFillCache(wpsPreviewInfo, isPreview, watermark);
		return wpsPreviewInfo.getId();
	}

	private static void generateFileInfoAndFillCache(WpsPreviewInfo wpsPreviewInfo, boolean isPreview, Watermark watermark){
		// Owner, creator and modifier are all set to the current request user.
		RequestContext requestContext = RequestContext.get();
		String userId = requestContext.getUserId();
		WpsCacheVo cacheVo = new WpsCacheVo();
		cacheVo.setFileInfoVo(setFileInfo(wpsPreviewInfo,userId));
		cacheVo.setUrl(dealDownloadUrl(wpsPreviewInfo.getDownloadUrl(), isPreview));
		cacheVo.setPermissionVo(setPermissionInfo(userId, isPreview));
		if(isPreview && StringUtils.isNotEmpty(watermark.getValue())){
			cacheVo.setWatermark(watermark);
		}

		String allInfo = SerializationUtils.toJsonString(cacheVo);
		log.debug("wps v3 saved info is:" + allInfo);
		// These lifetimes match the ones renewed in callBackDispatch.
		if(isPreview){
			wpsV3CallbackFileInfo.put("PREVIEW"+wpsPreviewInfo.getId(), allInfo, 5, TimeUnit.MINUTES);
		}else{
			wpsV3CallbackFileInfo.put("EDIT" + wpsPreviewInfo.getId(), allInfo, 8, TimeUnit.HOURS);
		}
	}

	private static FileInfoVo setFileInfo(WpsPreviewInfo wpsPreviewInfo, String userId){
		// One seconds timestamp serves as version, create time and modify time, so sessions
		// started in different seconds report different versions.
		int timeStamp = AttachmentUtil.getSecondTimestamp();
		FileInfoVo fileInfoVo = new FileInfoVo();
		fileInfoVo.setId(wpsPreviewInfo.getId());
		// toIntExact throws ArithmeticException for files of 2 GiB or more instead of wrapping the
		// size to a negative int.
		fileInfoVo.setSize(Math.toIntExact(wpsPreviewInfo.getSize()));
		fileInfoVo.setName(wpsPreviewInfo.getName());
		fileInfoVo.setVersion(timeStamp);
		fileInfoVo.setCreator_id(userId);
		fileInfoVo.setCreate_time(timeStamp);
		fileInfoVo.setModifier_id(userId);
		fileInfoVo.setModify_time(timeStamp);
		return fileInfoVo;
	}

	private static FileDownLoadVo dealDownloadUrl(String path, boolean isPreview){
		String downloadUrl;
		// Temporary-file URLs are kept as they are; other paths are encoded and turned into a full
		// attachment URL.
		if(path.contains("tempfile/download.do?configKey")){
			downloadUrl = path;
		}else{
			path = AttachmentUtil.encodePath(path);
			downloadUrl = UrlService.getAttachmentFullUrl(path);
		}

		// The URL is then encrypted, tagged with isFromWps=1 and passed through getReplaceUrl with
		// the preview flag, in that order.
		downloadUrl = AttachmentServiceHelper.getEncreptURL(downloadUrl);
		downloadUrl = AttachmentUtil.addDownloadSourceParam(downloadUrl,"&isFromWps=1");
		downloadUrl = AttachmentPreviewUtil.getReplaceUrl(downloadUrl, "0", isPreview);

		FileDownLoadVo vo = new FileDownLoadVo();
		vo.setUrl(downloadUrl);
		return vo;
	}

	private static PermissionVo setPermissionInfo(String userId, boolean isPreview){
		PermissionVo permissionVo = new PermissionVo(userId,1,0,0,0,0);
		permissionVo.setHistory(0);
		permissionVo.setPrint(1);
		// Previews get comment and update off (0) and edit sessions get them on (1); history is
		// always off and print always on.
		permissionVo.setComment(isPreview ? 0 : 1);
		permissionVo.setUpdate(isPreview ? 0 : 1);
		return permissionVo;
	}

	private static void dealEditedFile(HttpServletRequest request, String fileId){
		InputStream in = null;
		try{
			// Reads the uploaded file from the multipart callback request.
			FileItem fileItem = FileItemParser.parseHttpRequest(request);
			in = fileItem.getInputStream();
			String fileName = fileItem.getFileName();
			log.debug("wps v3 get file name is:" + fileName);
			TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
			String rootPageId = getIdentifyParam(request);
			// The upload is kept in the temp file cache for 2*3600 seconds, or two hours, and
			// addressed by its full URL.
			String tempUrl = cache.saveAsFullUrl(fileName, in, 2*3600);
			// The URL and file id are sent only when the header names a root page; otherwise the
			// file is stored but no page is notified.
			if(StringUtils.isNotBlank(rootPageId)){
				log.debug("wps v3 start send message");
				MsgSendFactory.getSender().send(rootPageId, SerializationUtils.toJsonString(AttachmentUtil.assembleParam(tempUrl, fileId)));
			}
		} catch (Exception ex){
			log.error("wps v3 save file error:", ex);
			// Every failure is wrapped in a KDException, so the callback fails instead of
			// returning the cached file info.
			throw new KDException(ex, new ErrorCode("WPS V3 ERROR SAVE FILE", ex.getMessage()), new Object[0]);
		} finally {
			// The stream is closed on both success and failure.
			FileSecurityUtil.safeClose(in);
		}
	}

	// reads the root page id from parameter "p" of the X-User-Query header; empty means preview
	private static String getIdentifyParam(HttpServletRequest request){
		String identifyParam = request.getHeader("X-User-Query");
		log.debug("wps v3 get custom param is:" + identifyParam);
		String rootPageId = "";
		if(StringUtils.isNotEmpty(identifyParam)){
			// Pairs are split on & and then on =, and only pairs with exactly one = count. A later
			// p overrides an earlier one, so a=1&p=xyz gives xyz.
			String[] params = identifyParam.split("&");
			for(String param : params){
				String[] kv = param.split("=");
				if(kv.length == 2 && kv[0].equals("p")){
					rootPageId = kv[1];
				}
			}
		}
		return rootPageId;
	}

	private static List<WpsUserInfo> getUserInfo(HttpServletRequest request){
		List<WpsUserInfo> list = new ArrayList<>();
		// If user_ids is absent the result is an empty list, not null.
		String[] userIds = request.getParameterValues("user_ids");
		log.debug("wps v3 get user info id is:" + Arrays.toString(userIds));
		if(null != userIds){
			list = WpsEditHandle.getUserInfoList(userIds);
		}
		return list;
	}

	private static boolean supportWpsV3Preview(String fileType){
		for(String type: SupportPreviewTypeConstant.wpsPublicV3SupportPreview){
			// The match ignores case, so DOCX and docx both pass.
			if(type.equalsIgnoreCase(fileType)){
				return true;
			}
		}
		return false;
	}

}
