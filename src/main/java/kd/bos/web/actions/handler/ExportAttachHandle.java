/*
 * Resolves the download path of an export log record's file and decides whether the current user
 * may fetch it. The attachId either Base64-decodes to text holding "@", which gives the record id
 * and entity number directly, or it keys permission parameters cached by PermissionParam. The
 * record is loaded and its downloadurl supplies the path. Access goes to the record's creator or,
 * for cached ids opened from the log menu, to users who pass the entity permission check.
 */
package kd.bos.web.actions.handler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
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

/**
 * ExportAttachHandle
 *
 */
public class ExportAttachHandle implements IAttachHandle {

    /**
     * IS_FROM_LOG_MENU
     */
    private static final String IS_FROM_LOG_MENU = "isfromlogmenu";

    /**
     * log
     */
    private static Log log = LogFactory.getLog(ExportAttachHandle.class);

    @Override
    public String handler(HttpServletRequest request) throws KDException, UnsupportedEncodingException {
        String attachId = request.getParameter("attachId");
        log.debug("kd.bos.web.actions.handler.ExportAttachHandle.handler---attachId---" + attachId);
        // The BOS attachment service reports whether file permission checking is on; only then are
        // the cached parameters discarded after this single read.
        Object checkPermValue = DispatchServiceHelper.invokeBOSService(IAttachmentService.class.getSimpleName(), "checkFilePermission", new Object[0]);
        boolean checkFilePermission = Boolean.parseBoolean(String.valueOf(checkPermValue));
        Map<String, Object> permissionParam = PermissionParam.getPermissionParam(attachId);
        // 使用后清除权限参数缓存
        if (checkFilePermission) {
            PermissionParam.removePermissionParam(attachId);
        }
        String logEntityNum = "";
        Object logPkId = "";
        String isfromlogmenu = request.getParameter(IS_FROM_LOG_MENU);
        List<Map<String, Object>> refEntityList = new ArrayList<>();
        // Encoded ids leave refEntityList empty, so for them only the record's creator gets the
        // path.
        if (encodeAttachId(attachId)) {
            // For example, the text "123@bos_exportlog" gives record id "123" and entity number
            // "bos_exportlog".
            attachId = new String(Base64.getDecoder().decode(attachId), "UTF-8");
            String[] arr = attachId.split("@");
            log.debug("attachId.split(\"@\") ----------- " + arr[0] + " ----------- " + arr[1]);
            logPkId = arr[0];
            logEntityNum = arr[1];
        } else {
            // A non-encoded id without cached parameters is refused.
            if (permissionParam.size() == 0) {
                throw new KDException(new ErrorCode("NO Permission!", ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions", new Object[0])), new Object[0]);
            }

            logEntityNum = (String) permissionParam.get("logEntityNum");
            logPkId = permissionParam.get("logPkId");
            //日志页面权限点控制
            if (StringUtils.equals(isfromlogmenu, "true")) {
                // From the log menu, the entity check uses this permission item code, which is the
                // same one the upgrade service grants on bos_watermark.
                permissionParam.put("permItem", "4715e1f1000000ac");
            }
            refEntityList.add(permissionParam);
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(logPkId, logEntityNum);
        DynamicObject userObj = (DynamicObject)dynamicObject.get("creator");
        String createId = userObj.getString("id");
        String curUserId = RequestContext.get().getUserId();
        String downloadurl = dynamicObject.getString("downloadurl");
        // The path is the text after the first "path=": "/download?path=/a/b.xlsx" yields
        // "/a/b.xlsx" before dealPath.
        String[] urlTemp = downloadurl.split("path=");
        //处理path
        String resultPath = dealPath(urlTemp[1]);
        // True only when the request comes from the log menu with cached parameters; it lets a
        // non-creator go on to the entity check.
        boolean checkedByLogMenu = StringUtils.equals(isfromlogmenu, "true") && !refEntityList.isEmpty();
        if (!StringUtils.equals(createId, curUserId) && !checkedByLogMenu) {
            // The resolved path is stored on the request before refusing.
            request.setAttribute("path", resultPath);
            throw new KDException(new ErrorCode("NO Permission!", ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions", new Object[0])), new Object[0]);
        } else if (refEntityList.size() != 0 && refEntityList.get(0).size() != 0) {
            Object permItemObj = refEntityList.get(0).get("permItem");
            // Reached only by the creator or by a log-menu request; a creator whose cached
            // parameters hold no String permItem gets the path without an entity check.
            if (!(permItemObj instanceof String)) {
                return resultPath;
            } else if (!FilePremissionUtil.hasEntityPermission(refEntityList)) {
                request.setAttribute("path", resultPath);
                throw new KDException(new ErrorCode("NO Permission!", ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions", new Object[0])), new Object[0]);
            } else {
                return resultPath;
            }
        } else {
            return resultPath;
        }
    }
}
