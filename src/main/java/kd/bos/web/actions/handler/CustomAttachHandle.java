/*
 * Resolves the file path for a download identified by customAttachId, using permission parameters
 * cached under that id by PermissionParam. The cached map must be non-empty. Its path is
 * normalized and written back into the map. Then either the request-level right check or an entity
 * permission check over that map decides access. The cached parameters are removed only after a
 * passed entity check.
 */
package kd.bos.web.actions.handler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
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
 * CustomAttachHandle
 *
 */
public class CustomAttachHandle implements IAttachHandle {

    private static Log log = LogFactory.getLog(CustomAttachHandle.class);

    private static final String BOS_ATTACHMENT = "bos-attachment";

    /**
     * handler 处理程序
     *
     * @param request request
     * @return 返回path地址
     * @throws KDException          kd异常
     * @throws UnsupportedEncodingException 不支持编码异常
     */
    @Override
    public String handler(HttpServletRequest request) throws KDException, UnsupportedEncodingException {
        // HandleFactory routes here only when this parameter is non-blank.
        String customAttachId = request.getParameter("customAttachId");
        Map<String, Object> customParam = getCustomPermMap(customAttachId);
        // A missing path entry becomes the text "null" through String.valueOf and is then
        // processed like any other path.
        String path = verifyPath(String.valueOf(customParam.get("path")));
        // The normalized path goes back into the map so the entity permission check sees the same
        // path that is returned.
        customParam.put("path", path);
        // 检查文件权限
        if (FilePremissionUtil.tryGetHasRightValue(request)) {
            // This early return leaves the cached parameters in place.
            return path;
        }
        // 检查实体权限
        List<Map<String, Object>> refEntityList = new ArrayList<>();
        refEntityList.add(customParam);
        if (!FilePremissionUtil.hasEntityPermission(refEntityList)) {
            throw new KDException(new ErrorCode("NO Permission!",
                    ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions", new Object[0])),
                    new Object[0]);
        }
        PermissionParam.removePermissionParam(customAttachId);
        return path;
    }

    private Map<String, Object> getCustomPermMap(String customAttachId) {
        Map<String, Object> customParam = PermissionParam.getPermissionParam(customAttachId);
        // An empty parameter map is reported as an expired download link.
        if (customParam.size() == 0) {
            throw new KDException(
                    new ErrorCode("Invalid Path!", ResManager.loadKDString("文件下载链接失效！",
                            "AttachmentAction_29", BOS_ATTACHMENT, new Object[0])),
                    new Object[0]);
        }

        log.debug("kd.bos.web.actions.handler.CustomAttachHandle---customParam---" + customParam);
        return customParam;
    }

    private String verifyPath(String path) throws UnsupportedEncodingException {
        if ("/".equals(path)) {
            throw new KDException(
                    new ErrorCode("ILLEGAL_PATH", ResManager.loadKDString("下载路径不合法！",
                            "AttachmentAction_28", BOS_ATTACHMENT, new Object[0])),
                    new Object[0]);
        }
        // replaceAll replaces non-overlapping pairs, so several passes may be needed: "a//b///c"
        // becomes "a/b//c" and then "a/b/c".
        while (path.contains("//")) {
            path = path.replaceAll("//", "/");
        }
        // A blank path is returned as is; otherwise it is URL-decoded as UTF-8 and passed through
        // dealPath.
        if (StringUtils.isNotBlank(path)) {
            path = dealPath(URLDecoder.decode(path, "UTF-8"));
        }
        return path;
    }

}
