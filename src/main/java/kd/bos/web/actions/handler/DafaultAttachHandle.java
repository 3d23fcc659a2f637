/*
 * Default handler for download requests. It takes the path parameter, rejects a root path, then
 * decodes and normalizes it. It returns the path directly when the request-level right check
 * passes. Otherwise it returns whatever FilePremissionUtil.checkFilePremission yields for the
 * path, the fId entity number and the permItem request attribute.
 */
package kd.bos.web.actions.handler;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.web.actions.utils.FilePremissionUtil;

/**
 * DafaultAttachHandle
 *
 */
public class DafaultAttachHandle implements IAttachHandle{

    /**
     * handle
     *
     * @param request request
     * @return 返回path地址
     * @throws Exception 抛出异常
     */
    @Override
    public String handler(HttpServletRequest request) throws Exception {
        String path = request.getParameter("path");
        // The root check uses the decoded value, so "%2F" is refused as well as "/"; a null path
        // skips decoding.
        if ("/".equals(path == null ? null : URLDecoder.decode(path, "UTF-8"))) {
            throw new KDException(new ErrorCode("NO Permission!", ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions", new Object[0])), new Object[0]);
        } else {
            if (StringUtils.isNotBlank(path)) {
                path = dealPath(URLDecoder.decode(path, "UTF-8"));
            }
            if (FilePremissionUtil.tryGetHasRightValue(request)) {
                return path;
            } else {
                String entityNum = request.getParameter("fId");
                Map<String, Object> param = new HashMap<>();
                param.put("path",path);
                param.put("entityNum", entityNum);
                param.put("permItem", request.getAttribute("permItem"));
                // The checker's return value, not the local path, becomes the handler's result.
                return FilePremissionUtil.checkFilePremission(param);
            }
        }
    }
}
