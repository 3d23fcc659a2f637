package kd.bos.web.actions.handler;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import kd.bos.web.actions.utils.FilePathUtil;

/**
 * IAttachHandle
 *
 */
public interface IAttachHandle {

    /**
     * handler
     *
     * @param request request
     * @return 返回String
     * @throws Exception 抛出异常
     */
    String handler(HttpServletRequest request) throws Exception;

    /**
     *  dealPath
     *
     * @param path path
     * @return 返回String
     */
    default String dealPath(String path) {
        return FilePathUtil.dealPath(path, "attach");
    }

    /**
     * encodeAttachId
     *
     * @param attachId attachId
     * @return 返回Boolean
     */
    default Boolean encodeAttachId(String attachId) {
        String decodeAttachId = "";
        decodeAttachId = new String(Base64.getDecoder().decode(attachId), StandardCharsets.UTF_8);
        return decodeAttachId.contains("@");
    }
}
