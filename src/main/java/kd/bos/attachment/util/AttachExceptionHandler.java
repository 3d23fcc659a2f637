/*
 * Turns attachment-request KDExceptions whose error code is in a fixed set into a JSON error reply
 * on the HTTP response. It returns whether it replied, so the caller knows whether to end the
 * request. A separate check tells whether an exception is the no-permission case.
 */
package kd.bos.attachment.util;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 附件请求的异常处理：无权限、链接失效、路径或参数不合法、文件安全校验不通过等，
 * 把异常的提示作为错误结果写回客户端。
 */
public class AttachExceptionHandler {

    private static final Log log = LogFactory.getLog(AttachExceptionHandler.class);

    /**
     * 无访问权限
     */
    private static final String NO_PERMISSION = "NO Permission!";

    /**
     * 由本处理器写回客户端的错误码：无权限、链接失效、路径不合法、参数不合法、文件安全校验不通过
     */
    private static final Set<String> HANDLED_CODES = new HashSet<>(Arrays.asList(NO_PERMISSION, "Invalid Path!",
            "ILLEGAL_PATH", "parameter is illegal", "CHECK_FILE_ERROR"));

    private AttachExceptionHandler() {
    }

    /**
     * 处理附件请求的异常
     *
     * @param e        异常
     * @param response 响应
     * @return 已把错误结果写回客户端时返回true，调用方应结束请求；否则返回false，由调用方自行处理
     * @throws IOException 写响应失败
     */
    public static boolean dealException(KDException e, HttpServletResponse response) throws IOException {
        ErrorCode errorCode = e.getErrorCode();
        // An exception without an error code, or with a code outside the set, writes nothing and
        // leaves handling to the caller.
        if (errorCode == null || !HANDLED_CODES.contains(errorCode.getCode())) {
            return false;
        }
        log.info("附件请求异常：" + errorCode.getCode() + "，" + e.getMessage());
        // The reply body is {"status":"error","description":<exception message>}.
        Map<String, String> result = new HashMap<>(2);
        result.put("status", "error");
        result.put("description", e.getMessage());
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
        return true;
    }

    /**
     * 是否为无访问权限的异常
     *
     * @param e 异常
     * @return 是无访问权限时返回true
     */
    public static boolean noPermissionException(KDException e) {
        ErrorCode errorCode = e.getErrorCode();
        // The no-permission code is also in the handled set, so dealException writes a reply for
        // the same exceptions this method reports true for.
        return errorCode != null && NO_PERMISSION.equals(errorCode.getCode());
    }
}
