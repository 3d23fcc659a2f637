/*
 * HTTP endpoints called back by online document editors. saveFileForWps does the real work: it
 * reads flags from the request to choose the private collaborative, Yozo or standard WPS save
 * handler, parses the uploaded file, and writes the handler's result as JSON. getUserInfoForWps
 * passes the requested user ids to WpsEditHandle and returns its JSON. renameForWps only
 * acknowledges with an empty body. The remaining endpoints log the request URL and parameters
 * without writing a response.
 */
package kd.bos.svc.attachment.wps.action;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileItemParser;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.svc.attachment.wps.edit.WpsEditHandle;
import kd.bos.svc.attachment.wps.pri.WpsPrivateHandle;
import kd.bos.svc.attachment.yozo.YozoDocumentHandle;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class WpsAttachAction {

    private static Log log = LogFactory.getLog(WpsAttachAction.class);


    /**
     * Rename requests are acknowledged with status 200 and an empty JSON payload; the request
     * itself is not read.
     */
    public static void renameForWps(HttpServletRequest request, HttpServletResponse response) throws Exception{
        log.debug("enter renameForWps");
        response.setStatus(HttpServletResponse.SC_OK);
        ActionUtil.writeResponseJson(response, "");
    }

    /**
     * 打开接口
     */
    public static void online(HttpServletRequest request, HttpServletResponse response){
        log.debug("online  ... getRequestURL() is " + request.getRequestURL().toString());
        log.debug("online  ... get paramMap is " + SerializationUtils.toJsonString(request.getParameterMap()));
    }

    /**
     * 版本接口
     */
    public static void version(HttpServletRequest request, HttpServletResponse response){
        log.debug("version  ... getRequestURL() is " + request.getRequestURL().toString());
        log.debug("version  ... get paramMap is " + SerializationUtils.toJsonString(request.getParameterMap()));
    }

    /**
     * 版本保存接口
     */
    public static void history(HttpServletRequest request, HttpServletResponse response){
        log.debug("history  ... getRequestURL() is " + request.getRequestURL().toString());
        log.debug("history  ... get paramMap is " + SerializationUtils.toJsonString(request.getParameterMap()));
    }

    public static void saveFileForWps(HttpServletRequest request, HttpServletResponse response) throws Exception{
        log.debug("enter saveFileForWps");

        InputStream in = null;
        try {
            // The p parameter is passed unchanged as the first argument to whichever save handler
            // is chosen below.
            String identifyType = request.getParameter("p");
            String fileId = request.getHeader("x-weboffice-file-id");
            log.debug("wps save file get fileId is:" + fileId);
            // 是否是私有化协同编辑场景
            boolean isPrivate = "1".equals(request.getParameter("isPrivate"));
            // 是否是Yozo编辑场景
            boolean iSYozo = "1".equals(request.getParameter("isYozo"));
            // If both isPrivate and isYozo are "1", the private branch wins here and in the
            // handler choice below; Yozo takes its file id from the fileId parameter, while the
            // other two cases read it from the x-weboffice-file-id header.
            if (isPrivate) {
                fileId = request.getHeader("X-Weboffice-File-Id");
            } else if (iSYozo) {
                fileId = request.getParameter("fileId");
            }
            String customEditInfo = request.getParameter("customEditInfo");
            log.debug("get param p is:" + identifyType + ",customEditInfo:" + customEditInfo);
            // The uploaded file supplies both the content stream and the file name given to the
            // handler; the stream is closed only in the finally block, after the handler returns.
            FileItem fileItem = FileItemParser.parseHttpRequest(request);
            in = fileItem.getInputStream();
            String fileName = fileItem.getFileName();
            log.debug("get file name from file item:" + fileName);
            String resData;
            if (isPrivate) {
                // Only the private handler gets the isTempFile flag, and the Yozo handler is the
                // only one that gets no customEditInfo.
                boolean isTempFile = "1".equals(request.getParameter("isTempFile"));
                resData = WpsPrivateHandle.saveFile(identifyType,fileName,in,fileId, customEditInfo, isTempFile);
            } else if (iSYozo) {
                resData = YozoDocumentHandle.saveDocument(identifyType,fileName,in,fileId);
            } else {
                resData = WpsEditHandle.saveFile(identifyType,fileName,in,fileId, customEditInfo);
            }
            response.setStatus(HttpServletResponse.SC_OK);
            ActionUtil.writeResponseJson(response, resData);
        } catch (Exception e) {
            log.error("saveFileForWps error", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            ActionUtil.writeResponseJson(response, "saveFileForWps error");
        } finally {
            // Runs on success and on failure alike; in is still null if parsing failed before the
            // stream was obtained.
            FileSecurityUtil.safeClose(in);
            
        }
    	
    }
    
    public static void createNewFileForWps(HttpServletRequest request, HttpServletResponse response) throws Exception{
    	log.debug("createNewFileForWps  ... getRequestURL() is " + request.getRequestURL().toString());
        log.debug("createNewFileForWps  ... get paramMap is " + SerializationUtils.toJsonString(request.getParameterMap()));
    }
    

    public static void getUserInfoForWps(HttpServletRequest request, HttpServletResponse response) throws Exception{
        log.debug("enter getUserInfoForWps");
        // All values of repeated ids parameters are collected; when none are sent the array is
        // null and is passed on as such.
        String[] userIds = request.getParameterValues("ids");

        String resData = WpsEditHandle.getUserInfoForWps(userIds);
        response.setStatus(HttpServletResponse.SC_OK);
        ActionUtil.writeResponseJson(response, resData);

    }

}
