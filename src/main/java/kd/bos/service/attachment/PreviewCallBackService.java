/*
 * Handles callbacks from online document services. The onlyOffice edit callback checks a signature
 * on save events, downloads the edited file into the temporary file cache and can push its address
 * to a waiting page; it always answers with a small JSON error code. The WPS handlers log
 * notifications and serve file information, verifying a JWT first for the private deployment.
 */
package kd.bos.service.attachment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.attachment.util.AttachmentCommonUtils;
import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.attachment.common.AttachmentKit;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.svc.attachment.preview.WpsPreviewHandle;
import kd.bos.svc.attachment.wps.pri.WpsPrivateHandle;
import kd.bos.web.actions.utils.AttachmentUtil;

public class PreviewCallBackService {

    private static Log log = LogFactory.getLog(PreviewCallBackService.class);

    private static final String BOS_ATTACHMENT = "bos-attachment";

    /**
     * onlyOffice编辑文件保存回调
     *
     * @param request  request
     * @param response response
     * @throws IOException IO异常
     */
    public static void onlyOfficeEditCallback(HttpServletRequest request, HttpServletResponse response) throws IOException {
        log.info("enter onlyOffice edit callback");
        // The output stream is taken before the try, so early returns and exceptions all write to
        // it and the finally block closes it.
        ServletOutputStream outputStream = response.getOutputStream();
        InputStream in = null;
        // The \A delimiter matches only at the start of input, so next() returns the whole body as
        // one token; an empty body gives an empty string.
        try (Scanner scanner = new Scanner(request.getInputStream()).useDelimiter("\\A")) {
            String body = scanner.hasNext() ? scanner.next() : "";
            log.info("request param:" + body);
            JSONObject jsonObject = JSON.parseObject(body);
            // Only statuses "2" and "6" lead to saving; any other status goes straight to the
            // {"error":0} reply.
            if ("2".equals(jsonObject.getString("status")) || "6".equals(jsonObject.getString("status"))) {
                log.info("onlyOffice edit callback status is save");
                //获取按字节加权后的字符串
                String fieldKey = request.getParameter("f");
                String key = jsonObject.getString("key");
                if (StringUtils.isBlank(fieldKey) || StringUtils.isBlank(key)) {
                    outputStream.print("{\"error\":request param error}");
                    return;
                }
                // Weighted byte sum of the key, each byte times its index, which must equal
                // parameter f: for key "ab" (bytes 97, 98) the sum is 97*0 + 98*1 = 98, so f must
                // be "98".
                byte[] keyByte = key.getBytes();
                int sum = 0;
                for (int i = 0; i < keyByte.length; i++) {
                    sum += keyByte[i] * i;
                }
                //配置了JWT密钥时，文档服务以该密钥签名回调（请求体的token，或Authorization请求头），须校验通过
                String jwtKey = ParamUtil.getOnlyOfficeJwtKey();
                // A token in the body takes precedence; otherwise the part of the Authorization
                // header after "Bearer " is used.
                String token = jsonObject.containsKey("token") ? jsonObject.getString("token")
                        : StringUtils.substringAfter(request.getHeader("Authorization"), "Bearer ");
                // && binds tighter than ||: the request fails if the sum does not match, or if a
                // JWT key is configured and the token does not verify; with no key configured only
                // the sum is checked.
                if (!fieldKey.equals(String.valueOf(sum)) || StringUtils.isNotBlank(jwtKey) && !AttachmentCommonUtils.jwtVerify(jwtKey, token)) {
                    outputStream.print("{\"error\":check sign error}");
                    return;
                }
                //获取下载url
                String downloadUri = jsonObject.getString("url");
                //通过url下载回调的文件
                in = AttachmentKit.getInputStreamByUrl(downloadUri, true);
                //保存附件至临时文件缓存服务
                TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                // The downloaded stream is cached under the name edit.docx with a lifetime
                // argument of 7200, and the full URL of the cached file is what the page receives.
                String tempUrl = cache.saveAsFullUrl("edit.docx", in, 7200);
                //从请求参数中获取页面标识
                String identifyType = request.getParameter("p");
                //有页面标识时通过ws通知页面
                if (StringUtils.isNotBlank(identifyType)) {
                    log.info("enter send ws message");
                    //发送ws，将临时文件地址返回给页面
                    String message = SerializationUtils.toJsonString(AttachmentUtil.assembleParam(tempUrl, key));
                    log.info("identifyType:" + identifyType + ",send message:" + message);
                    // The message carries the temporary URL and the document key to the identifier
                    // given in p; without p the file is cached but no page is told.
                    MsgSendFactory.getSender().send(identifyType, message);
                }
            }
            outputStream.print("{\"error\":0}");
        } catch (Exception e) {
            outputStream.print("{\"error\":1}");
            log.error(e);
        } finally {
            FileSecurityUtil.safeClose(outputStream);
            FileSecurityUtil.safeClose(in);
        }
    }

    /**
     * wps预览回调
     *
     * @param request HttpServletRequest
     */
    public static void onNotifyForWps(HttpServletRequest request) {
        // Only logs the request URL and parameters; nothing is written to the response.
        log.info("onNotifyForWps  ... get get get getRequestURL() is " + request.getRequestURL().toString());
        log.info("onNotifyForWps  ... get get get paramMap is " + SerializationUtils.toJsonString(request.getParameterMap()));
    }

    /**
     * wps预览文件信息获取
     *
     * @param request HttpServletRequest
     * @throws Exception
     */
    public static void fileInfoForWps(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String fileInfo;
        //区分私有化和共有云
        if ("1".equals(request.getParameter("isPrivate"))) {
            String fileId = request.getHeader("X-Weboffice-File-Id");
            String isPreview = request.getParameter("isPreview");
            log.info("fileInfoForWpsPrivate  ... get fileId is " + fileId + ",and get isPreview is:" + isPreview);
            boolean preview = StringUtils.equals(isPreview, "1");
            String token = request.getHeader("X-Wps-Weboffice-Token");
            // The preview flag chooses which private configuration supplies the secret used to
            // verify the token.
            Map<String, String> config = ParamUtil.getWpsPrivateParam(preview);
            String secretKey = config.get("wpsPrivateSecret");
            boolean pass = AttachmentCommonUtils.jwtVerify(secretKey, token);
            if (!pass) {
                // On a failed check the reply is a PermissionDenied JSON with code 40003 and a
                // localized message, and no file information is loaded.
                Map<String, Object> errorParam = new HashMap<>();
                errorParam.put("code", 40003);
                errorParam.put("message", "PermissionDenied");
                errorParam.put("details", ResManager.loadKDString("用户无权限访问", "WPSPREVIEWANDEDIT_0", "bos-attachment", new Object[0]));
                ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(errorParam));
                return;
            }
            fileInfo = WpsPrivateHandle.getFileInfoById(fileId, isPreview);
            log.info("fileInfoForWpsPrivate  ... get fileInfo is " + fileInfo);
        } else {
            String id = request.getParameter("_w_id");
            String isPreview = request.getParameter("isPreview");
            log.info("fileInfoForWps  ... get _w_id is " + id + ",and get isPreview is:" + isPreview);
            fileInfo = WpsPreviewHandle.getFileInfoById(id, isPreview);
            log.info("fileInfoForWps  ... get fileInfo is " + fileInfo);
        }
        ActionUtil.writeResponseJson(response, fileInfo);
    }
}
