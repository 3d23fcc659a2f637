/*
 * Serves the path of an exported report file. genPermMap builds a permission map from the request.
 * Its permission item comes from parameters stored under the attachId, or a fixed default when
 * none is stored. Its path comes from the request's "path" parameter after verifyPath normalises
 * it. A request that already carries a permission result gets the path back at once; otherwise
 * FilePremissionUtil checks the map and returns the result.
 */
package kd.bos.web.actions.handler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.svc.util.PermissionParam;
import kd.bos.web.actions.utils.FilePremissionUtil;

/**
 * 报表导出文件下载
 *
 */
public class ReportExportHandle implements IAttachHandle {
    private static Log log = LogFactory.getLog(ReportExportHandle.class);

    @Override
    public String handler(HttpServletRequest request) throws KDException, UnsupportedEncodingException {
        Map<String, Object> param = genPermMap(request);
        if (FilePremissionUtil.tryGetHasRightValue(request)) {//已校验过权限时直接返回路径
            // String.valueOf turns a null path into the text "null".
            return String.valueOf(param.get("path"));
        }
        return FilePremissionUtil.checkFilePremission(param);
    }

    private Map<String, Object> genPermMap(HttpServletRequest request) throws UnsupportedEncodingException {
        Map<String, Object> param = new HashMap<>();
        String attachId = request.getParameter("attachId");
        Map<String, Object> permissionParam = PermissionParam.getPermissionParam(attachId);
        log.debug("kd.bos.web.actions.handler.ReportExportHandle.handler---permissionParam---" + permissionParam);
        // Without a stored "permissionItemId", the fixed default item is used; a stored value must
        // be a String because of the cast.
        String permItem = permissionParam.get("permissionItemId") != null ? (String) permissionParam.get("permissionItemId") : "2NJ5XVVCMBCL";
        param.put("permItem", permItem);
        String path = request.getParameter("path");
        path = verifyPath(path);
        param.put("path", path);
        return param;
    }

    private String verifyPath(String path) throws UnsupportedEncodingException {
        // Only a path that decodes to exactly "/" is refused here, e.g. "%2F". A null path skips
        // decoding and passes through as null.
        if ("/".equals(path == null ? null : URLDecoder.decode(path, "UTF-8"))) {
            throw new KDException(new ErrorCode("NO Permission!", ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions")), new Object[0]);
        }
        // Each replaceAll pass halves every run of slashes, so the loop repeats until none remain,
        // e.g. "a////b" becomes "a//b" and then "a/b".
        while (path != null && path.contains("//")) {
            path = path.replaceAll("//", "/");
        }
        // Blank paths skip decoding and dealPath and come back unchanged. Decoding runs after the
        // collapse above, so encoded slashes such as "%2F%2F" are not collapsed.
        if (StringUtils.isNotBlank(path)) {
            path = dealPath(URLDecoder.decode(path, "UTF-8"));
        }
        return path;
    }
}
