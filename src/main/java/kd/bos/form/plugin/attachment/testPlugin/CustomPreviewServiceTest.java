/*
 * Provides a preview service whose WPS methods ask WpsPreviewHandle for a web preview of the file
 * at path and return a map keyed by PreviewParams names. A supported file yields status URL with
 * the preview url as the result. An unsupported file, or any exception, yields status ERROR with a
 * localized preview-failed message as the description. init keeps the given FileService in a
 * field.
 */
package kd.bos.form.plugin.attachment.testPlugin;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.preview.PreviewService;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.svc.attachment.preview.WpsPreviewHandle;

public class CustomPreviewServiceTest implements PreviewService {
    private static final Log log = LogFactory.getLog(CustomPreviewServiceTest.class);

    /**
     * Resource project name used to load the localized failure message.
     */
    private static final String BOS_ATTACHMENT = "bos-attachment";
    FileService fileService;

    @Override
    public void init(FileService fileService) {
        this.fileService = fileService;
    }

    @Override
    public Map<String, Object> preview(String fileName, String path, String userAgent) {
        return null;
    }

    @Override
    public void removePreview(String path) {

    }

    @Override
    public Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn) {
        return null;
    }
    //以下是相关接口的拓展函数

    /**
     * 自定义CustomPreviewServiceTest的WPS预览实现
     *
     * @param fileName 文件名
     * @param path 文件路径
     * @param userAgent 客户端标识
     * @param config 配置
     * @return 预览结果
     */
    @Override
    public Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config) {
        // The map always holds STATUS, plus RESULT on success or DESCRIPTION on failure.
        Map<String, Object> previewMap = new HashMap<>();
        try {
            Map<String, Object> wps = ParamUtil.getWpsPublicParam(true);
            Map<String, Object> webWpsMap = WpsPreviewHandle.createWpsPreViewResult(path, wps);

            // The support flag is unboxed from the handle's result. A missing value throws and
            // lands in the catch, which gives the same ERROR map as an unsupported file.
            if (!(Boolean)webWpsMap.get("support")) {
                previewMap.put(PreviewParams.STATUS.getEnumName() ,PreviewParams.ERROR.getEnumName());
                previewMap.put(PreviewParams.DESCRIPTION.getEnumName() , this.getMsg());
            }else{
                // The preview url is logged at debug level before it is returned as the result.
                log.debug("custom preview get url is:" + webWpsMap.get("url"));
                String url = (String)webWpsMap.get("url");
                previewMap.put(PreviewParams.STATUS.getEnumName() ,PreviewParams.URL.getEnumName());
                previewMap.put(PreviewParams.RESULT.getEnumName() ,url);
            }
        } catch (Exception e) {
            // Any failure is logged with its stack and reported as ERROR rather than thrown, so
            // the caller always receives a map.
            log.error("CustomPreviewServiceTest previewWps failed", e);
            previewMap.put(PreviewParams.STATUS.getEnumName() ,PreviewParams.ERROR.getEnumName());
            previewMap.put(PreviewParams.DESCRIPTION.getEnumName() , this.getMsg());
        }
        return previewMap;
    }

    /**
     * 自定义CustomPreviewServiceTest的WPS缓存预览实现
     *
     * @param fileName 文件名
     * @param path 文件路径
     * @param userAgent 客户端标识
     * @param cacheIn 文件缓存流
     * @param config 配置
     * @return 预览结果
     */

    @Override
    public Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn, Map<String, String> config) {
        // Gives the same result as previewWPS for the same path.
        Map<String, Object> previewMap = new HashMap<>();
        try {
            Map<String, Object> wps = ParamUtil.getWpsPublicParam(true);
            Map<String, Object> webWpsMap = WpsPreviewHandle.createWpsPreViewResult(path, wps);

            if (!(Boolean)webWpsMap.get("support")) {
                previewMap.put(PreviewParams.STATUS.getEnumName() ,PreviewParams.ERROR.getEnumName());
                previewMap.put(PreviewParams.DESCRIPTION.getEnumName() , this.getMsg());
            }else{
                log.debug("custom previewFromCacheWPS get url is:" + webWpsMap.get("url"));
                String url = (String)webWpsMap.get("url");
                previewMap.put(PreviewParams.STATUS.getEnumName() ,PreviewParams.URL.getEnumName());
                previewMap.put(PreviewParams.RESULT.getEnumName() ,url);
            }
        } catch (Exception e) {
            log.error("CustomPreviewServiceTest previewFromCacheWPS failed", e);
            previewMap.put(PreviewParams.STATUS.getEnumName() ,PreviewParams.ERROR.getEnumName());
            previewMap.put(PreviewParams.DESCRIPTION.getEnumName() , this.getMsg());
        }
        return previewMap;
    }

    @Override
    public void deletePreviewCacheWps(String path, Map<String, String> config) {

    }
    @Override
    public void deletePreviewWps(String path, Map<String, String> config) {

    }

    /**
     * Localized preview-failed text from the bos-attachment resource project, used as the
     * description of every ERROR result.
     */
    private String getMsg(){
        return ResManager.loadKDString("预览失败。","CustomPreviewServiceTest_0", BOS_ATTACHMENT, new Object[0]);
    }
}
