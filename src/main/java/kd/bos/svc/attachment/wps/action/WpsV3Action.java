/*
 * Entry points for WPS callback requests. Each method logs its entry, hands the whole request to
 * WpsV3Handle.callBackDispatch with its own code string, and writes the returned string as JSON.
 * The codes "1" through "6" are each used by exactly one method. No status is set and no exception
 * is caught here, so errors propagate through the declared throws Exception.
 */
package kd.bos.svc.attachment.wps.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.svc.attachment.wps.v3.WpsV3Handle;

public class WpsV3Action {

    private static final Log log = LogFactory.getLog(WpsV3Action.class);

    /**
     * wps获取文件信息
     */
    public static void fileInfoCallBack(HttpServletRequest request, HttpServletResponse response) throws Exception {

        log.debug("enter fileInfoCallBack");
        // Codes do not follow declaration order: file info uses "1", permission "2" and download
        // "3"; reusing a code would give two entry points the same dispatch argument.
        String result = WpsV3Handle.callBackDispatch(request, "1");
        ActionUtil.writeResponseJson(response, result);
    }

    /**
     * wps获取文件下载地址
     */
    public static void downloadCallBack(HttpServletRequest request, HttpServletResponse response) throws Exception {
        log.debug("enter downloadCallBack");
        String result = WpsV3Handle.callBackDispatch(request, "3");
        ActionUtil.writeResponseJson(response, result);
    }

    /**
     * wps获取文件协同编辑用户权限
     */
    public static void permissionCallBack(HttpServletRequest request, HttpServletResponse response) throws Exception {
        log.debug("enter permissionCallBack");
        String result = WpsV3Handle.callBackDispatch(request, "2");
        ActionUtil.writeResponseJson(response, result);
    }

    /**
     * wps获取文件上传地址和回调地址
     */
    public static void uploadCallBack(HttpServletRequest request, HttpServletResponse response) throws Exception {
        log.debug("enter uploadCallBack");
        String result = WpsV3Handle.callBackDispatch(request, "4");
        ActionUtil.writeResponseJson(response, result);
    }

    /**
     * wps获取协同文件的用户信息
     */
    public static void userCallBack(HttpServletRequest request, HttpServletResponse response) throws Exception {
        log.debug("enter userCallBack");
        String result = WpsV3Handle.callBackDispatch(request, "5");
        ActionUtil.writeResponseJson(response, result);
    }

    /**
     * wps获取水印的接口
     */
    public static void watermarkCallBack(HttpServletRequest request, HttpServletResponse response) throws Exception {
        log.debug("enter watermarkCallBack");
        String result = WpsV3Handle.callBackDispatch(request, "6");
        ActionUtil.writeResponseJson(response, result);
    }
}
