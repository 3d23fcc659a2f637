/*
 * Helpers shared by the attachment web actions. They map file extensions to content types, build
 * upload and download limit messages from system parameters, and URL-encode paths. They also
 * produce second-level timestamps and turn the attachment service's watermark settings into the
 * shapes expected by getWatermarkForWpsPreview and getWatermarkForYozoPreview. Those two methods
 * share getFontSize and getAlpha, so size and transparency are read the same way for both, while a
 * missing colour is handled differently. The extension lookup uses a table built once when the
 * class loads.
 */
package kd.bos.web.actions.utils;

import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.svc.attachment.wps.pri.dto.Watermark;
import kd.bos.web.DispatchServiceHelper;

/**
 * 附件共通处理类
 *
 */
public class AttachmentUtil {
	private static final Log log = LogFactory.getLog(AttachmentUtil.class);
	/**
	 * Built once at class load; every key is a lower-case extension.
	 */
	private static final Map<String, String> typeMap = getTypeMap();
	private static final String BOS_ATTACHMENT = "bos-attachment";

	/**
	 * 通过后缀获取contentType
	 *
	 * @param fileName
	 * @return
	 */
	@Deprecated
	public static String getImageContentType(String fileName) {
		// Kept only as an alias; it returns exactly what getFileContentType returns.
		return getFileContentType(fileName);
	}

	/**
	 * 通过后缀获取contentType
	 *
	 * @param fileName
	 * @return
	 */
	public static String getFileContentType(String fileName) {
		// The extension is the text after the last dot, or the whole name when there is no dot.
		// Example: "a.PNG" gives "PNG", which misses the exact lookup but matches "png" in the
		// case-insensitive scan and returns "image/png". A name such as "readme" falls through to
		// "application/octet-stream".
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
		if (typeMap.containsKey(ext)) {
			return typeMap.get(ext);
		} else {
			for (Map.Entry<String, String> entry : typeMap.entrySet()) {
				String key = entry.getKey();
				if (key.equalsIgnoreCase(ext)) {
					return entry.getValue();
				}
			}
			return "application/octet-stream";
		}
	}

	/**
	 * 文件类型及ContentType
	 *
	 * @return
	 */
	private static Map<String, String> getTypeMap() {
		Map<String, String> map = new HashMap<String, String>(16);
		//图像文件
		map.put("jpeg", "image/jpeg");
		map.put("jpg", "image/jpeg");
		map.put("jpe", "image/jpeg");
		map.put("jfif", "image/jpeg");
		map.put("gif", "image/gif");
		map.put("bmp", "image/bmp");
		map.put("dib", "image/dib");
		map.put("png", "image/png");
		map.put("rle", "image/rle");
		//图像文件
		map.put("emf", "image/x-emf");
		map.put("pcx", "image/x-pcx");
		map.put("dcx", "application/x-dcx");
		map.put("pic", "image/pict");
		map.put("tga", "image/x-tga");
		map.put("tif", "image/tiff");
		map.put("wmf", "image/x-wmf");
		// PDF
		map.put("pdf", "application/pdf");
		return map;
	}

	/**
	 * 返回上传或下载次数限制的提示信息
	 *
	 * @param fieldKey
	 * @return
	 */
	public static String getUploadOrDownloadLimitTips(String fieldKey) {
		// The limit is whatever the system parameter service returns for the key, turned into
		// text.
		String limit = getDownloadOrUploadTimesLimit(fieldKey);

		String action = ResManager.loadKDString("上传", "AttachUploadLimitPlugin_9", "bos-attachment");
		// Only the key "downloadlimit" switches the wording to download; any other key uses the
		// upload wording.
		if (fieldKey.equals("downloadlimit")) {
			action = ResManager.loadKDString("下载", "AttachUploadLimitPlugin_10", "bos-attachment");
		}

		// The action fills every "%1$s" and the limit fills "%2$s". For example, a download key
		// with limit 5 names the download action throughout and shows 5 as the limit.
		return String.format(
				ResManager.loadKDString(
						"%1$s次数超过限制%2$s，请稍后再试或修改公共设置-系统参数-附件图片参数-附件%1$s限制-附件%1$s次数限制的设置值。",
						"AttachUploadLimitPlugin_12", "bos-attachment"),
				action, limit);
	}

	/**
	 * 获取下载次数或上传次数限制
	 *
	 * @param ckey 参数的key，下载次数为downloadlimit
	 */
	private static String getDownloadOrUploadTimesLimit(String ckey) {
		Object setStr = DispatchServiceHelper.invokeBOSService("SystemParamService", "loadPublicParameterFromCache",
				new Object[]{ckey});
		return setStr.toString();
	}

	/**
	 * Returns a one-element list holding a map whose "a" entry is "saveOfficeDocument" and whose
	 * "p" entry is a one-element list of a map carrying the url and fileKey.
	 */
	public static List<Map<String, Object>> assembleParam(String tempUrl, String key) {
		List<Map<String, Object>> list = new ArrayList<>();
		Map<String, Object> buildMap = new HashMap<>();
		buildMap.put("a", "saveOfficeDocument");
		List<Map<String, String>> paramList = new ArrayList<Map<String, String>>();
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("url", tempUrl);
		paramMap.put("fileKey", key);
		paramList.add(paramMap);
		buildMap.put("p", paramList);
		list.add(buildMap);
		return list;
	}

	/**
	 * path url编码处理
	 *
	 * @param path
	 * @return
	 */
	public static String encodePath(String path) {
		String encodePath = path;
		try {
			log.debug("before encodePath get path is:" + path);
			// Only one leading slash is stripped before encoding. Example: "/a b/c.txt" becomes
			// "a+b%2Fc.txt", since URLEncoder turns spaces into '+' and '/' into "%2F".
			if (path.startsWith("/")) {
				encodePath = path.substring(1);
			}
			encodePath = URLEncoder.encode(encodePath, "utf-8");
			log.debug("after encodePath get path is:" + encodePath);
		} catch (UnsupportedEncodingException e) {
			log.error("path encode error:" + path, e);
		}
		// A blank result falls back to the input, e.g. "/" strips to "" and so "/" is returned.
		return (StringUtils.isBlank(encodePath) ? path : encodePath);
	}

	/**
	 * 获取秒级时间戳
	 *
	 * @return
	 */
	public static int getSecondTimestamp() {
		//获取毫秒级长度的时间戳
		Date date = new Date();
		String timestamp = String.valueOf(date.getTime());
		//判断毫秒级时间戳长度是否大于三
		int length = timestamp.length();
		if (length > 3) {
			// Dropping the last three digits of the millisecond value is integer division by 1000,
			// e.g. 12345678 ms gives 12345.
			return Integer.parseInt(timestamp.substring(0, length - 3));
		} else {
			return 0;
		}
	}


	/**
	 * 获取wps配置水印信息对象
	 *
	 * @param formNumber
	 * @return
	 */
	public static Watermark getWatermarkForWpsPreview(String formNumber) {
		//默认不显示水印
		Watermark wpsWatermark = new Watermark();
		// A blank form number returns the default object without calling the attachment service.
		if(StringUtils.isBlank(formNumber)) {
			return wpsWatermark;
		}
		Object watermarkInfo = DispatchServiceHelper.invokeBOSService("IAttachmentService", "getAttachmentWaterMark", new Object[] { formNumber });
		// A result that is not a Map, or is an empty one, also leaves the default object, which is
		// still logged below.
		if(watermarkInfo instanceof Map && ((Map<?, ?>)watermarkInfo).size() > 0) {
			Map<String, Object> watermarkMap = (Map<String, Object>)watermarkInfo;
			//是否显示预览水印，默认是不显示的
			boolean addPreviewWatermark = Boolean.parseBoolean(watermarkMap.get("addpreviewwatermark") + "");
			if(!addPreviewWatermark) {
				//不显示水印直接返回
				return wpsWatermark;
			}
			int fontSiz = getFontSize(watermarkMap);
			//是否显示重复水印 显示-1，隐藏0
			wpsWatermark.setType(Boolean.parseBoolean(String.valueOf(watermarkMap.get("visible"))) ? 1 : 0);
			//水印内容
			wpsWatermark.setValue(String.valueOf(watermarkMap.get("text")));
			//添加字体,px单位
			wpsWatermark.setFont("bold " + fontSiz + "px Serif");
			//显示颜色
			wpsWatermark.setFillstyle(getFillStyle(watermarkMap));
		}
		log.debug("wps get watermark is:" + SerializationUtils.toJsonString(wpsWatermark));
		return wpsWatermark;
	}

	/**
	 * 获取显示颜色
	 * @param watermarkMap
	 * @return
	 */
	private static String getFillStyle(Map<String, Object> watermarkMap) {
		//alpha 透明度
		float alpha = getAlpha(watermarkMap);
		//color #000000
		String colorString = (String)watermarkMap.get("color");
		// A blank colour yields no fill style at all, unlike getWatermarkForYozoPreview, which
		// falls back to black.
		if(StringUtils.isBlank(colorString)) {
			return null;
		}
		//颜色
		Color color = Color.decode(colorString);
		//内容像 rgba(R,G,B,alpha),R G B 值为 0 - 255 之间
		return  "rgba("+ color.getRed() + "," + color.getGreen() + "," + color.getBlue() + "," +alpha+")";
	}



	/**
	 * 获取下载路径处理
	 *
	 * @param url
	 * @return
	 */
	public static String addDownloadSourceParam(String url,String source) {
		// Plain concatenation, so any separator must already be part of source.
		return url+source;
	}


	/**
	 * 是否来自第三方在线文档查看编辑
	 *
	 * @param request
	 * @return
	 */
	public static boolean isFrom3rdPreviewOrEdit(HttpServletRequest request) {
		// True when any one of the three request parameters is non-empty.
		return StringUtils.isNotEmpty(request.getParameter("isFromWps")) || StringUtils.isNotEmpty(request.getParameter("isFromYozo"))||StringUtils.isNotEmpty(request.getParameter("fromOnlyOffice"));
	}


	/**
	 * 获取yoz配置水印信息对象
	 *
	 * @param formNumber
	 * @return
	 */
	public static Map<String, Object> getWatermarkForYozoPreview(String formNumber) {
		//默认不显示水印
		Map<String, Object> watermarkParam = new HashMap<>();
		if(StringUtils.isBlank(formNumber)) {
			return watermarkParam;
		}
		Object watermarkInfo = DispatchServiceHelper.invokeBOSService("IAttachmentService", "getAttachmentWaterMark", new Object[] { formNumber });
		if(watermarkInfo instanceof Map && ((Map<?, ?>)watermarkInfo).size() > 0) {
			Map<String, Object> watermarkMap = (Map<String, Object>)watermarkInfo;
			//是否显示预览水印，默认是不显示的
			boolean addPreviewWatermark = Boolean.parseBoolean(watermarkMap.get("addpreviewwatermark") + "");
			if(!addPreviewWatermark) {
				//不显示水印直接返回
				return watermarkParam;
			}
			int fontSiz = getFontSize(watermarkMap);
			float alpha = getAlpha(watermarkMap);
			//color #000000
			String colorString = (String)watermarkMap.get("color");
			if(StringUtils.isBlank(colorString)) {
				// A blank colour falls back to black here, whereas getFillStyle returns null for
				// it.
				colorString = "#000000";
			}
			// The text is passed through as stored, so it may be null.
			watermarkParam.put("wmContent", watermarkMap.get("text"));
			watermarkParam.put("wmSize", fontSiz);
			watermarkParam.put("wmColor", colorString);
			watermarkParam.put("wmTransparency", alpha);
		}
		log.debug("yozo get watermark is:" + SerializationUtils.toJsonString(watermarkParam));
		return watermarkParam;
	}

	private static float getAlpha(Map<String, Object> watermarkMap) {
		//alpha 透明度
		Integer globalAlpha = (Integer)watermarkMap.get("globalAlpha");
		if(globalAlpha == null) {
			globalAlpha = 10;
		}
		//百分比换算为小数透明度
		return globalAlpha/100.0f;
	}

	private static int getFontSize(Map<String, Object> watermarkMap) {
		// Only values ending in "px" are used, e.g. "16px" gives 16; anything else falls back to
		// 12. A non-numeric prefix such as "bigpx" makes parseInt throw NumberFormatException.
		String fontSize = (String)watermarkMap.get("fontSize");
		String substring = "12";
		//默认字体12
		if(StringUtils.isNotBlank(fontSize) && fontSize.endsWith("px")) {
			substring = fontSize.substring(0, fontSize.length() - 2);
		}
		return Integer.parseInt(substring);
	}

}
