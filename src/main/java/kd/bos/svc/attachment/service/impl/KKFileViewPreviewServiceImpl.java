/*
 * Builds a kkfileview online preview link for an attachment. getPreviewResult decodes the stored
 * path and marks it as temporary when it points at a temp-file download.
 * getKKFileViewConvertResult wraps the URL builder so that every failure becomes an error-status
 * map instead of an exception. getKKFileViewConvertUrl turns the path into a session-encrypted
 * download link, appends the source and file name, then Base64-encodes and URL-encodes it. It then
 * joins the configured server base from getKKFileViewUrl with watermark query parameters from
 * getWatermarkParams.
 */
package kd.bos.svc.attachment.service.impl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.path.DecodeFileFactory;
import kd.bos.fileservice.utils.ExceptionUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.svc.attachment.service.KKFileViewPreviewService;
import kd.bos.svc.attachment.service.args.KKFileViewPreviewArgs;
import kd.bos.url.UrlService;

/**
 * 基于文件服务器配置中的kkfileview获取附件预览URL
 */
public class KKFileViewPreviewServiceImpl implements KKFileViewPreviewService {

    private static final Log log = LogFactory.getLog(KKFileViewPreviewServiceImpl.class);

    @Override
    public Map<String, Object> getPreviewResult(KKFileViewPreviewArgs previewArgs) {
        String path = previewArgs.getPath();
        String fileName = previewArgs.getFileName();
        path = DecodeFileFactory.getDecodeService().getDecodeFilePath(path);
        // Paths containing the temp-file download marker are used as they are later on; all other
        // paths are first turned into attachment download URLs.
        boolean isTemp =  path.contains("tempfile/download.do?configKey"); //是否是临时文件路径
        return getKKFileViewConvertResult(path, fileName, isTemp, previewArgs.getWatermarkInfos());
    }

    private Map<String, Object> getKKFileViewConvertResult(String path, String fileName, boolean isTemp, Map<String, Object> watermarkInfos) {
        Map<String, Object> previewResult = new HashMap<>();
        String url = "";
        try{
            url =  getKKFileViewConvertUrl(path,fileName,isTemp,watermarkInfos);
        }catch (Exception e){
            log.error(e);
            // Any exception from the builder, including a missing server address, becomes
            // STATUS=ERROR with the message in RESULT, so callers must check STATUS rather than
            // catch.
            previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
            previewResult.put(PreviewParams.RESULT.getEnumName(), ExceptionUtil.setErrorInfo(e.getMessage()));
            return previewResult;
        }
        // On success, STATUS holds the URL marker and RESULT holds the full preview link.
        previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.URL.getEnumName());
        previewResult.put(PreviewParams.RESULT.getEnumName(), url);
        return previewResult;
    }

    private String getKKFileViewConvertUrl(String path, String fileName, boolean isTemp, Map<String, Object> watermarkInfos){
        // Read outside the try below, so a missing server address keeps its own message instead of
        // being replaced by the generic preview failure.
        String kkViewUrl = getKKFileViewUrl();
        String fileUrl = "";
        String watermarkParams = "";
        try{
            if(!isTemp){
                // Each pair of slashes collapses to one before the path is URL-encoded and handed
                // to the download URL service.
                path = path.replaceAll("//","/");
                path = UrlService.getAttachmentDownloadUrl(URLEncoder.encode(path, StandardCharsets.UTF_8.name()));
            }
            fileUrl = EncreptSessionUtils.encryptSession(path);
            // The source and file name are appended before the Base64 step, so the whole link,
            // query included, travels as one value; the file name is UTF-8 URL-encoded first so
            // that spaces and non-ASCII names survive.
            fileUrl = fileUrl + "&source=preview&fullfilename=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8.name());
            fileUrl = Base64.getEncoder().encodeToString(fileUrl.getBytes(StandardCharsets.UTF_8));
            watermarkParams = getWatermarkParams(watermarkInfos);
            // Base64 output can contain +, / and =, so it is URL-encoded again to keep its meaning
            // inside the url query parameter.
            fileUrl = URLEncoder.encode(fileUrl, StandardCharsets.UTF_8.name());
        }catch (Exception e){
            // A null watermarkInfos, a non-numeric alpha, or a text or color that is not a String
            // all land here and become one generic PREVIEW_ERROR.
            log.error("获取预览链接失败。", e);
            throw new KDException(new ErrorCode("PREVIEW_ERROR", ResManager.loadKDString("预览失败。", "KKFileViewPreviewServiceImpl_0", "bos-attachment", new Object[0])), new Object[0]);
        }
        return kkViewUrl + "?url=" + fileUrl + watermarkParams;
    }

    private String getWatermarkParams(Map<String, Object> watermarkInfos) throws UnsupportedEncodingException {
        //是否设置水印
        Object isAddWaterMark = watermarkInfos.get("isAddWaterMark");
        // Only a value whose string form is "true", ignoring case, enables the watermark; a
        // missing key gives "null" and so false.
        if(!Boolean.parseBoolean(String.valueOf(isAddWaterMark))){
            return "";
        }

        StringBuilder watermarkUrl = new StringBuilder();
        //水印内容
        Object text = watermarkInfos.get("text");
        // A blank text disables the whole watermark, even when font size, color or alpha are set.
        if(StringUtils.isBlank(text)){
            return "";
        }
        watermarkUrl.append("&watermarkTxt=")
                .append(URLEncoder.encode(((String)text).replaceAll("\n",""),StandardCharsets.UTF_8.name()));

        //字体大小
        Object fontSize = watermarkInfos.get("fontSize");
        if(StringUtils.isNotBlank(fontSize)){
            watermarkUrl.append("&watermarkFontsize=")
                    .append(URLEncoder.encode(fontSize.toString(),StandardCharsets.UTF_8.name()));
        }

        //字体颜色
        Object color = watermarkInfos.get("color");
        if(StringUtils.isNotBlank(color)){
            watermarkUrl.append("&watermarkColor=")
                    .append(URLEncoder.encode((String)color,StandardCharsets.UTF_8.name()));
        }

        //字体透明度
        Object globalAlpha = watermarkInfos.get("globalAlpha");
        if(StringUtils.isNotBlank(globalAlpha)){
            // The stored alpha is read as a percentage: "30" becomes 0.3 and is sent as
            // watermarkAlpha=0.3.
            double alpha = Double.parseDouble(globalAlpha.toString()) / 100;
            watermarkUrl.append("&watermarkAlpha=")
                    .append(URLEncoder.encode(Double.toString(alpha),StandardCharsets.UTF_8.name()));
        }

        return watermarkUrl.toString();
    }

    /**
     * 获取kkfileview参数
     */
    private String getKKFileViewUrl() {
        IParameterReaderService parameterReaderService = ServiceSvcFactory.getService(IParameterReaderService.class);
        Map<String, Object> fileServerConfig = parameterReaderService.loadPublicParameterFromCache("bos_fileserverconfig");
        Object kkFileViewUrl = fileServerConfig.get("kkfileviewurl");
        // A missing or blank kkfileviewurl in the bos_fileserverconfig public parameters stops the
        // preview with a configuration error.
        if (StringUtils.isBlank(kkFileViewUrl)) {
            throw new KDException(new ErrorCode("PREVIEW_ERROR", ResManager.loadKDString("未配置服务访问地址。", "KKFileViewPreviewServiceImpl_1", "bos-attachment", new Object[0])), new Object[0]);
        }
        String url = (String) kkFileViewUrl;
        // One trailing slash is removed before /onlinePreview is added, so both "base" and "base/"
        // give "base/onlinePreview".
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url + "/onlinePreview";
    }
}
