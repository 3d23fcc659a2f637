// 平台替身：预览服务接口（文件服务的预览转换交给它；可按设置换成自定义实现）。
package kd.bos.fileservice.preview;

import java.io.InputStream;
import java.util.Map;

import kd.bos.fileservice.FileService;

public interface PreviewService {

    void init(FileService fileService);

    Map<String, Object> preview(String fileName, String path, String userAgent);

    void removePreview(String path);

    Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn);

    Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config);

    Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn,
            Map<String, String> config);

    void deletePreviewCacheWps(String path, Map<String, String> config);

    void deletePreviewWps(String path, Map<String, String> config);
}
