/*
 * Builds signed preview and edit URLs for the WPS online office service and serves back the file
 * descriptions that service fetches. createWpsPreViewResult calls createWpsPreViewUrl, which
 * resolves the file's id, name and size from the temp-file cache, the bos_bill_file_mapping table
 * or the path itself. It then stores a JSON file and user description in a distributed cache under
 * a random UUID with a PREVIEW or EDIT prefix. That UUID travels in the URL as _w_id, and
 * getFileInfoById later reads the same prefixed key. Edited content is stored by
 * saveFileAndSendMessage, and version helpers keep a counter row in bos_attachment_version.
 */
package kd.bos.svc.attachment.preview;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.form.attachment.util.AttachmentPreviewUtil;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.form.attachment.util.SupportPreviewTypeConstant;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mservice.attachment.SyncStatus;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.svc.attachment.service.ThirdPreviewAndEditServiceFactory;
import kd.bos.svc.attachment.service.args.SaveEditFileArgs;
import kd.bos.svc.attachment.wps.dto.WpsFileInfo;
import kd.bos.svc.attachment.wps.pri.dto.Watermark;
import kd.bos.url.UrlService;
import kd.bos.web.actions.utils.AttachmentUtil;

import org.apache.commons.lang3.StringUtils;

public class WpsPreviewHandle {

	/**
	 * Entries are keyed "FileInfo:" plus a temp file id and hold JSON with uid, name and size,
	 * which getWpsPreviewInfoByTempFile reads.
	 */
	private static DistributeSessionlessCache fileInfoRedisCache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("FILEINFO", new DistributeCacheHAPolicy(true, true));

	/**
	 * Holds the JSON built by convertBillFillMapping under "PREVIEW" or "EDIT" plus a UUID;
	 * getFileInfoById reads the same keys and renews their lifetime.
	 */
	private static final DistributeSessionlessCache wpsOldCallbackFileInfo = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("wpsOldCallbackFileInfo", new DistributeCacheHAPolicy(true, true));

	private static Log log = LogFactory.getLog(WpsPreviewHandle.class);

	/**
	 * Keys are the WPS type letters w, s, p and f; each extension sits in only one set, so the
	 * unordered HashMap iteration in getFileType cannot change the result.
	 */
	private static final Map<String, Set<String>> fileTypeMapping = new HashMap<>(4);

	/**
	 * 文件扩展名到WPS文件类型的映射
	 */
	static {

		String[] mFileTypes = ("doc,dot,wps,wpt,docx,dotx,docm,dotm,rtf,txt,xml,mhtml,mht,html,htm,uof").split(",");
		Set<String> mSet = new HashSet<>(Arrays.asList(mFileTypes));
		fileTypeMapping.put("w", mSet);

		String[] spFileTypes = ("xls,xlt,et,xlsx,xltx,csv,xlsm,xltm,ett").split(",");
		Set<String> spSet = new HashSet<>(Arrays.asList(spFileTypes));
		fileTypeMapping.put("s", spSet);

		String[] pFileTypes = ("ppt,pptx,pptm,ppsx,ppsm,pps,potx,potm,dpt,dps,pot").split(",");
		Set<String> pSet = new HashSet<>(Arrays.asList(pFileTypes));
		fileTypeMapping.put("p", pSet);

		String[] fFileTypes = ("pdf").split(",");
		Set<String> fSet = new HashSet<>(Arrays.asList(fFileTypes));
		fileTypeMapping.put("f", fSet);

	}

	/**
	 * Uses a default Watermark, which is added only if its value is non-blank.
	 */
	public static Map<String, Object> createWpsPreViewResult(String path, Map<String, Object> previewSetting)
			throws Exception {
		return createWpsPreViewResult(path, previewSetting, new Watermark());
	}

	/**
	 * 创建预览信息
	 * 
	 * @param path
	 * @param previewSetting
	 * @param watermark
	 * @return
	 * @throws Exception
	 */
	public static Map<String, Object> createWpsPreViewResult(String path, Map<String, Object> previewSetting,
			Watermark watermark) throws Exception {

		// Missing settings become empty strings, which are still placed in the URL and used for
		// signing.
		Object appId = previewSetting.getOrDefault("wps.appid", "");
		Object appSecret = previewSetting.getOrDefault("wps.appsecret", "");
		String wpsPreviewUrl = createWpsPreViewUrl(path, appId, appSecret, false, "", watermark);
		Map<String, Object> resultMap = new HashMap<>(2);
		resultMap.put("status", "success");
		resultMap.put("url", wpsPreviewUrl);
		resultMap.put("support", true);
		// createWpsPreViewUrl returns this sentinel for unsupported extensions; the url entry then
		// holds the sentinel while status and support flag the error.
		if ("NOTSUPPORT".equals(wpsPreviewUrl)) {
			resultMap.put("status", "error");
			resultMap.put("support", false);
		}
		return resultMap;
	}

	/**
	 * 创建给WPS预览的URL
	 *
	 * @param path       附件保存路径或者 临时文件存储路径
	 * @param appId      应用ID
	 * @param isEdit     是否在线协同编辑
	 * @param rootPageId 根页面ID
	 * @return
	 */
	protected static String createWpsPreViewUrl(String path, Object appId, Object appSecret, boolean isEdit,
			String rootPageId, Watermark watermark) throws Exception {

		// Can throw KDException when neither cache nor mapping table yields a name and size and
		// the path size lookup fails.
		WpsPreviewInfo wpsPreviewInfo = queryBillFillMapping(path);
		String fileName = wpsPreviewInfo.getName();
		log.debug("createWpsPreViewUrl get filename is:" + fileName);
		// Takes the text after the last dot; a name without a dot yields the whole name, e.g.
		// "readme" gives "readme", which then fails the support check.
		String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
		// Edit mode skips the supported-extension check entirely.
		if (!isEdit && !supportWpsPreview(fileType)) {
			return "NOTSUPPORT";
		}
		// Writes the file description into the callback cache as a side effect; the returned UUID
		// is what the service later passes back as _w_id.
		String wpsFileInfoId = convertBillFillMapping(wpsPreviewInfo, isEdit, watermark);
		// getFileInfoById需要根据用这个作为key，所以不用在加一条ID到BillFillMapping中
		String attPkId = wpsPreviewInfo.getId();
		// 获取预览文件的类型
		// w:文字,s: 表格,p: 演示文稿,f: PDF
		String type = getFileType(fileName);

		// 对预览文件进行一次签名
		// 构建URL预览或编辑参数
		Map<String, String> paramMap = new HashMap<>(2);
		// Every entry in paramMap is signed, so it must match what appears in the final query
		// string: _w_appid, _w_id, custom _w_ parameters and, when editing, _w_fname.
		paramMap.put("_w_appid", String.valueOf(appId));
		paramMap.put("_w_id", wpsFileInfoId);
		// 自定义参数中以_w_开头的参数也参与签名
		String customParam = ParamUtil.getParamByType("2", !isEdit);

		// Only name=value pieces whose name contains _w_ are signed; e.g. "&_w_tid=5&x=1" splits
		// into "", "_w_tid=5" and "x=1", so only _w_tid=5 is added, and a value holding another
		// "=" splits into more than two parts and is skipped.
		if (null != customParam && customParam.contains("_w_")) {
			String[] customParamArray = customParam.split("&");
			for (String oneParam : customParamArray) {
				if (StringUtils.isEmpty(oneParam)) {
					continue;
				}
				if (oneParam.contains("_w_")) {
					String[] oneParamSplit = oneParam.split("=");
					if (oneParamSplit.length == 2) {
						if (oneParamSplit[0].contains("_w_")) {
							paramMap.put(oneParamSplit[0], oneParamSplit[1]);
						}
					}
				}
			}
		}

		if (isEdit) {
			paramMap.put("_w_fname", fileName);
		}

		// 根据appid和appsecoret生产指定签名
		String signature = WpsPerviewSignture.getSignature(paramMap, String.valueOf(appSecret));
		// isPreview:是否在browse_mode下置灰编辑按钮，1:只读（置灰）0:非只读
		String isPreview = isEdit ? "0" : "1";
		// The attachment id goes in the path, while the cache UUID goes in _w_id.
		String wpsPreviewUrl = "https://wwo.wps.cn/office/" + type + "/" + attPkId + "?_w_appid=" + appId + "&_w_id="
				+ wpsFileInfoId + "&_w_signature=" + signature + "&isPreview=" + isPreview;
		// 创建WPS在线编辑。
		if (isEdit) {
			wpsPreviewUrl = wpsPreviewUrl + "&p=" + rootPageId + "&_w_fname=" + URLEncoder.encode(fileName, "UTF-8");
		}

		// Custom parameters are appended verbatim after the signature, so their _w_ pairs appear
		// exactly as they were signed.
		if (StringUtils.isNotBlank(customParam)) {
			wpsPreviewUrl = wpsPreviewUrl + customParam;
		}

		// The whole URL, signature included, is passed through getEncreptURL before it is
		// returned.
		return AttachmentServiceHelper.getEncreptURL(wpsPreviewUrl);
	}

	/**
	 * 获取预览文件的类型。 w:文字,s: 表格,p: 演示文稿,f: PDF
	 * 
	 * @param fileName
	 */
	protected static String getFileType(String fileName) {

		// E.g. "report.XLSX" gives "xlsx", which matches the "s" set after lowercasing; a trailing
		// dot gives an empty extension and the "w" default.
		String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);

		if (StringUtils.isEmpty(fileExt)) {
			return "w";
		}

		for (Map.Entry<String, Set<String>> entry : fileTypeMapping.entrySet()) {
			if (entry.getValue().contains(fileExt.toLowerCase(Locale.ENGLISH))) {
				return entry.getKey();
			}
		}

		return "w";
	}

	/**
	 * Builds the JSON answer WPS expects for a file info request, with file, user, code and
	 * message, caches it and returns the random cache key.
	 */
	protected static String convertBillFillMapping(WpsPreviewInfo wpsPreviewInfo, boolean isEdit, Watermark watermark) {
		Map<String, Object> resultMap = new HashMap<String, Object>(16);
		// "file":{}
		Map<String, Object> fileMap = new HashMap<String, Object>(16);
		// "user":{}
		Map<String, Object> userMap = new HashMap<String, Object>(16);
		// 取当前登录用户
		RequestContext requestContext = RequestContext.get();
		String userId = requestContext.getUserId();
		String userName = requestContext.getUserName();
		// Creation and modify times share this value, while version calls getSecondTimestamp again
		// and may be a second later.
		long now = getSecondTimestamp();

		// fileMap
		String id = wpsPreviewInfo.getId();
		fileMap.put("id", id);
		fileMap.put("name", wpsPreviewInfo.getName());
		fileMap.put("version", getSecondTimestamp());
		fileMap.put("size", wpsPreviewInfo.getSize());
		fileMap.put("creator", userId);
		fileMap.put("create_time", now);
		fileMap.put("modifier", userId);
		fileMap.put("modify_time", now);

		// Temp-file URLs are only encrypted; stored attachment paths are encoded and expanded to a
		// full attachment URL first.
		String attUrl = wpsPreviewInfo.getDownloadUrl();
		if (wpsPreviewInfo.getDownloadUrl() != null
				&& wpsPreviewInfo.getDownloadUrl().contains("tempfile/download.do?configKey")) {
			// 临时文件不进行转换
			// 获取临时文件路径
			attUrl = AttachmentServiceHelper.getEncreptURL(attUrl);
		} else {
			// 附件路径编码后转换为完整地址
			attUrl = AttachmentUtil.encodePath(attUrl);
			attUrl = AttachmentServiceHelper.getEncreptURL(UrlService.getAttachmentFullUrl(attUrl));
		}

		// Marks the download as coming from WPS before the host replacement step.
		attUrl = AttachmentUtil.addDownloadSourceParam(attUrl, "&isFromWps=1");
		// 兜底替换ip
		attUrl = AttachmentPreviewUtil.getReplaceUrl(attUrl, "0", !isEdit);

		fileMap.put("download_url", attUrl);

		// A watermark is attached only in preview mode and only when its value is non-blank.
		if (!isEdit) {
			if (StringUtils.isNotBlank(watermark.getValue())) {
				fileMap.put("watermark", watermark);
			}
		}

		resultMap.put("file", fileMap);
		// userMap
		userMap.put("id", userId);
		userMap.put("name", userName);

		// The permission tells WPS whether the user may write the file or only read it.
		if (isEdit) {
			userMap.put("permission", "write");
		} else {
			userMap.put("permission", "read");
		}

		resultMap.put("user", userMap);
		resultMap.put("code", 200);
		resultMap.put("message", "sucess");
		String jsonResult = SerializationUtils.toJsonString(resultMap);

		// A new UUID per call means repeated previews of one file get separate cache entries.
		String uuid = UUID.randomUUID().toString();
		log.debug("获取fileInfoForWps参数完成，key is " + uuid + " , value is " + jsonResult);

		// Edit entries live 8 hours and preview entries 5 minutes; getFileInfoById must use the
		// matching prefix.
		if (isEdit) {
			// 编辑为8小时有效
			wpsOldCallbackFileInfo.put("EDIT" + uuid, jsonResult, 8, TimeUnit.HOURS);
		} else {
			// 预览为5分钟有效
			wpsOldCallbackFileInfo.put("PREVIEW" + uuid, jsonResult, 5, TimeUnit.MINUTES);
		}
		return uuid;
	}

	protected static WpsPreviewInfo queryBillFillMapping(String path) throws Exception {
		// 临时文件从缓存取文件信息，其余从附件映射表中查询对应的attPkId
		WpsPreviewInfo wpsPreviewInfo;
		// The same temp-download marker is tested in convertBillFillMapping to choose how the
		// download URL is built.
		if (path.contains("tempfile/download.do?configKey")) {
			wpsPreviewInfo = getWpsPreviewInfoByTempFile(path);
		} else {
			wpsPreviewInfo = getWpsPreviewInfoByFile(path);
		}

		// Falls back when the cache missed, no synced mapping row exists, the field type carries
		// no size, or the file really has zero bytes.
		if (StringUtils.isBlank(wpsPreviewInfo.getName()) || wpsPreviewInfo.getSize() == 0) {
			wpsPreviewInfo = tryToCreateWpsPreview(path);
		}

		return wpsPreviewInfo;
	}

	/**
	 * 对于在文件上传那里没有注册附件的文件进行处理，只能返回这个path作为预览
	 *
	 * @param path
	 * @return
	 */
	private static WpsPreviewInfo tryToCreateWpsPreview(String path) {
		log.debug("try to get fileInfo, path is " + path);
		try {
			// A fresh 32-character id without dashes, so repeated calls for one path never share
			// an id.
			String attPkId = UUID.randomUUID().toString().replace("-", "");
			Long size = Long.parseLong(String.valueOf(AttachmentServiceHelper.getFileSizeByPath(path)));
			// The file name is the last path segment, e.g. "a/b/plan.docx" gives "plan.docx".
			String name = path.substring(path.lastIndexOf("/") + 1);
			return new WpsPreviewInfo(attPkId, path, name, size);
		} catch (Exception e) {
			log.error(e);
			// Any failure, including a size that does not parse as a long, surfaces as
			// KDException.
			throw new KDException("can not get wpsPreviewUrl param : " + e);
		}
	}

	private static WpsPreviewInfo getWpsPreviewInfoByFile(String path) {
		String attPkId = "";
		String name = "";
		// wps对于文件大小单位使用的是B，所以这里保持统一，不需要转为KB
		Long size = 0L;
		// Only mapping rows whose sync finished successfully are considered.
		QFilter pathEquals = new QFilter("path", "=", path);
		QFilter syncStatusEquals = new QFilter("syncStatus", "=", SyncStatus.Success.getValue());
		QFilter[] qFilters = new QFilter[] { pathEquals, syncStatusEquals };
		String selectFields = "attPkId,fieldtype,filename,path";
		DynamicObject billFileMapping = BusinessDataServiceHelper.loadSingleFromCache("bos_bill_file_mapping",
				selectFields, qFilters);
		if (billFileMapping == null) {
			return new WpsPreviewInfo(attPkId, path, name, size);
		}
		String fieldtype = billFileMapping.getString("fieldtype");
		name = billFileMapping.getString("filename");
		Object attPkIdObj = billFileMapping.getLong("attPkId");
		attPkId = String.valueOf(attPkIdObj);

		// Size is loaded only for attachment panel (bos_attachment.fattachmentsize) and attachment
		// edit (bd_attachment.size) fields; other field types keep size 0, which makes
		// queryBillFillMapping fall back to the path.
		if (FieldType.AttachmentPanel.getValue().equals(fieldtype)) {
			selectFields = "fattachmentsize";
			DynamicObject attachmentPanel = BusinessDataServiceHelper.loadSingleFromCache(attPkIdObj,
					"bos_attachment", selectFields);
			size = attachmentPanel.getLong(selectFields);
		} else if (FieldType.AttachmentEdit.getValue().equals(fieldtype)) {
			selectFields = "size";
			DynamicObject attachmentPanel = BusinessDataServiceHelper.loadSingleFromCache(attPkIdObj, "bd_attachment",
					selectFields);
			size = attachmentPanel.getLong(selectFields);
		}
		return new WpsPreviewInfo(attPkId, path, name, size);
	}

	private static WpsPreviewInfo getWpsPreviewInfoByTempFile(String path) {
		String attPkId = "";
		String name = "";
		// wps对于文件大小单位使用的是B，所以这里保持统一，不需要转为KB
		Long size = 0L;
		// The temp file id comes from the id query parameter of the download URL.
		String tempFileId = UrlUtil.getParam(path, "id");
		String fileInfoMapJson = (String) fileInfoRedisCache.get("FileInfo:" + tempFileId);
		log.debug("get fileInfoMapJson is " + fileInfoMapJson);
		if (StringUtils.isNotBlank(fileInfoMapJson)) {
			Map fileInfoMap = SerializationUtils.fromJsonString(fileInfoMapJson, Map.class);
			attPkId = String.valueOf(fileInfoMap.get("uid"));
			name = String.valueOf(fileInfoMap.get("name"));
			// The cached size must parse as a long, or NumberFormatException propagates to the
			// caller.
			size = Long.parseLong(String.valueOf(fileInfoMap.get("size")));
		}
		return new WpsPreviewInfo(attPkId, path, name, size);
	}

	/**
	 * Converts milliseconds to seconds by dropping the last three digits, which for a positive
	 * time equals integer division by 1000.
	 */
	private static long getSecondTimestamp() {
		// 当前时间的时间戳。单位：秒
		Date date = new Date();
		String timestamp = String.valueOf(date.getTime());
		int length = timestamp.length();
		if (length > 3) {
			return Long.parseLong(timestamp.substring(0, length - 3));
		} else {
			return 0;
		}
	}

	/**
	 * An isPreview of "1" selects the PREVIEW key; any other value, null included, selects EDIT.
	 */
	public static String getFileInfoById(String id, String isPreview) {
		String callbackInfo;
		boolean preview = StringUtils.equals(isPreview, "1");
		if (preview) {
			callbackInfo = (String) wpsOldCallbackFileInfo.get("PREVIEW" + id);
			// Writing the value back restarts its lifetime, so each fetch keeps an active preview
			// or edit session alive.
			wpsOldCallbackFileInfo.put("PREVIEW" + id, callbackInfo, 5, TimeUnit.MINUTES);
		} else {
			log.debug("start callback wps public old edit info");
			callbackInfo = (String) wpsOldCallbackFileInfo.get("EDIT" + id);
			wpsOldCallbackFileInfo.put("EDIT" + id, callbackInfo, 8, TimeUnit.HOURS);
		}

		log.debug("wps public old callback file info is:" + callbackInfo);
		return callbackInfo;
	}

	/**
	 * 判断是否支持WPS开放平台预览文件类型
	 * 
	 * @param fileExt
	 * @return
	 */
	public static boolean supportWpsPreview(String fileExt) {
		// The match ignores case, so "PDF" and "pdf" are treated alike.
		for (String type : SupportPreviewTypeConstant.wpsPublicSupportPreview) {
			if (type.equalsIgnoreCase(fileExt)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Passes a null customEditInfo to the full overload.
	 */
	protected static String saveFileAndSendMessage(String identifyType, String fileName, InputStream in, String wId,
			Integer version) throws IOException {
		return saveFileAndSendMessage(identifyType, fileName, in, wId, version, null);
	}

	protected static String saveFileAndSendMessage(String identifyType, String fileName, InputStream in, String wId,
			Integer version, String customEditInfo) throws IOException {

		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		// The size is read before saveAsFullUrl consumes the stream.
		long size = in.available();
		String tempUrl = cache.saveAsFullUrl(fileName, in, 7200);
		// A message is sent only when identifyType is non-blank.
		if (StringUtils.isNotBlank(identifyType)) {
			MsgSendFactory.getSender().send(identifyType,
					SerializationUtils.toJsonString(AttachmentUtil.assembleParam(tempUrl, wId)));
		}
		// The temp URL placed in the returned file info is encrypted with the session encryption.
		WpsFileInfo wpsFileInfo = new WpsFileInfo(wId, fileName, version, size,
				EncreptSessionUtils.encryptSession(tempUrl));
		Map<String, Object> resultMap = new HashMap<>(2);
		resultMap.put("file", wpsFileInfo);
		// 保存编辑后的文件
		SaveEditFileArgs saveEditFileArgs = new SaveEditFileArgs(customEditInfo, tempUrl, fileName, identifyType);
		// The edited file is handed to the edit service after the message is sent, using the
		// unencrypted temp URL.
		ThirdPreviewAndEditServiceFactory.getService().saveEditFile(saveEditFileArgs);
		return SerializationUtils.toJsonString(resultMap);
	}

	/**
	 * 获取当前文件版本号，用户占位使用
	 * 
	 * @param fileId
	 * @return
	 */
	protected static int getCurrentFileVersion(String fileId) {
		// A file with no version row is treated as version 1.
		DynamicObject attachVersionInfo = getFileVersionDyn(fileId);
		if (null != attachVersionInfo) {
			return attachVersionInfo.getInt("version");
		}
		return 1;
	}

	/**
	 * 更新文件版本号
	 * 
	 * @param fileId
	 * @return
	 */
	protected static int updateFileVersion(String fileId, String editType) {
		// Without a row the first update stores version 2, following the implicit 1 from
		// getCurrentFileVersion; later calls add one, e.g. 2 then 3. editType is written only when
		// the row is created.
		DynamicObject attachVersionInfo = getFileVersionDyn(fileId);
		int version;
		if (null == attachVersionInfo) {
			version = 2;
			DynamicObject newAttachVersionInfo = BusinessDataServiceHelper.newDynamicObject("bos_attachment_version",
					true, OperateOption.create());
			newAttachVersionInfo.set("attachid", fileId);
			newAttachVersionInfo.set("version", version);
			newAttachVersionInfo.set("edittype", editType);
			SaveServiceHelper.save(new DynamicObject[] { newAttachVersionInfo });
		} else {
			version = attachVersionInfo.getInt("version") + 1;
			attachVersionInfo.set("version", version);
			SaveServiceHelper.update(attachVersionInfo);
		}

		return version;
	}

	private static DynamicObject getFileVersionDyn(String fileId) {
		QFilter qFilter = new QFilter("attachid", "=", fileId);
		QFilter[] qFilters = new QFilter[] { qFilter };
		return BusinessDataServiceHelper.loadSingleFromCache("bos_attachment_version", qFilters);
	}
}
