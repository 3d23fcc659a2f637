/*
 * Serves the download path of an import log's result file, either its error file or its source
 * file, after checking that the caller may read it. The attachment id arrives in one of two forms:
 * Base64 text of "pkId@entity[@fileType]", or a key to stored permission parameters. Both routes
 * end by loading the log record by primary key and entity number. The file reference is taken from
 * the "info" object in the record's "data" JSON and then passed through dealPath. The caller must
 * have created the log, unless the request came from the log menu with stored parameters, and must
 * always pass FilePremissionUtil's entity check.
 */
package kd.bos.web.actions.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.svc.util.PermissionParam;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.utils.FilePremissionUtil;

public class ImportAttachHandle implements IAttachHandle {
	private static final String IS_FROM_LOG_MENU = "isfromlogmenu";
	
	private static Log log = LogFactory.getLog(ImportAttachHandle.class);

	private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

	@Override
	public String handler(HttpServletRequest request) throws KDException, UnsupportedEncodingException {
		String attachId = request.getParameter("attachId");
		log.debug("kd.bos.web.actions.handler.ImportAttachHandle.handler---attachId---" + attachId);
		// Read before the possible removal below, so this lookup sees whatever is stored for the
		// id at this point.
		Map<String, Object> permissionParam = PermissionParam.getPermissionParam(attachId);
		log.debug("permissionParam is " + SerializationUtils.toJsonString(permissionParam));
		// The service result is turned into a boolean through its string form, so null or any
		// value other than "true" (ignoring case) counts as false.
		boolean checkFilePermission = Boolean.parseBoolean(String.valueOf(DispatchServiceHelper.invokeBOSService(
				IAttachmentService.class.getSimpleName(), "checkFilePermission", new Object[]{})));
		// With checking enabled, the stored parameters for this id are removed after being read
		// above.
		if (checkFilePermission) {
			PermissionParam.removePermissionParam(attachId);
		}
		String appId = "";
		String entityNum = "";
		String logEntityNum = "";
		Object logPkId = "";
		// Default file type; later only the value "srcFile", in any letter case, selects the
		// source file instead.
		String fileType = "errFile";
		String isfromlogmenu = request.getParameter(IS_FROM_LOG_MENU);
		List<Map<String, Object>> refEntityList = new ArrayList<>();
		// In this branch refEntityList stays empty, so the log-menu flag can never waive the
		// creator check below.
		if (encodeAttachId(attachId)) {
			attachId = new String(Base64.getDecoder().decode(attachId), "UTF-8");
			// The decoded text needs at least one '@', because both the first and the second part
			// are read. The file type is taken from the third part only when there are exactly
			// three parts. Example: "123@logEntity@srcFile" gives pk "123", entity "logEntity" and
			// type "srcFile".
			String[] arr = attachId.split("@");
			log.debug("attachId.split(\"@\") ----------- " + arr[0] + " ------------ " + arr[1]);
			logPkId = arr[0];
			logEntityNum = arr[1];
			fileType = (arr.length == 3) ? arr[2] : "errFile";
		} else {
			// An empty parameter map is refused at once.
			if (permissionParam.size() == 0) {
				throw new KDException(new ErrorCode("NO Permission!",
						ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions")), new Object[0]);
			}
			appId = (String) permissionParam.get("appId");
			entityNum = (String) permissionParam.get("entityNum");
			logEntityNum = (String) permissionParam.get("logEntityNum");
			logPkId = permissionParam.get("logPkId");
			// The same map is added to refEntityList below, so the swapped item is the one
			// FilePremissionUtil checks.
			if(StringUtils.equals(isfromlogmenu, "true")) {//从日志菜单进入时替换权限项
				permissionParam.put("permItem", "4715e1f1000000ac");
			}
			// A blank stored fileType keeps the default "errFile".
			if (StringUtils.isNotBlank((String) permissionParam.get("fileType"))) {
				fileType = (String) permissionParam.get("fileType");
			}
			refEntityList.add(permissionParam);
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(logPkId, logEntityNum);
		DynamicObject userObj = (DynamicObject) dynamicObject.get("creator");
		String createId = userObj.getString("id");
		String curUserId = RequestContext.get().getUserId();
		String jsonData = dynamicObject.getString("data");
		JSONObject data = JSON.parseObject(jsonData);
		JSONObject info = data.getJSONObject("info");
		String path = "";
		// Each entry's value is parsed as its own JSON object. The path is overwritten on every
		// pass, so the last entry in the map's iteration order decides the result.
		for (Map.Entry<String, Object> entry : info.entrySet()) {
			JSONObject jsonObject = JSONObject.parseObject(entry.getValue().toString());
			String errFile = jsonObject.getString("errFile");
			if ("srcFile".equalsIgnoreCase(fileType)) {
				path = jsonObject.getString("srcFile");
			} else {
				// The error file reference must contain "path=", and the text after it is the
				// path. Example: "x?path=/a/b.xls" yields "/a/b.xls".
				String[] urlTemp = errFile.split("path=");
				path = urlTemp[1];
			}
		}
		String resultPath = dealPath(path);
		// True only for log-menu requests whose stored parameters were found, which happens only
		// in the non-encoded branch.
		boolean logMenuPermChecked = StringUtils.equals(isfromlogmenu, "true") && !refEntityList.isEmpty();
		if (!StringUtils.equals(createId, curUserId) && !logMenuPermChecked) {
			// The resolved path is still set on the request before access is refused.
			request.setAttribute("path", resultPath);
			throw new KDException(new ErrorCode("NO Permission!",
					ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions")), new Object[0]);
		}
		// Every request that passes the creator check reaches this; for encoded ids the list
		// passed in is empty.
		if (!FilePremissionUtil.hasEntityPermission(refEntityList)) {
			request.setAttribute("path", resultPath);
			throw new KDException(new ErrorCode("NO Permission!",
					ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions")), new Object[0]);
		}
		return resultPath;
	}
}
