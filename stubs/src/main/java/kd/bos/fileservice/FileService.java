// 平台替身：文件服务接口：上传、下载、批量下载、存在/删除/大小、读流、预览与上传限制。
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import kd.bos.cache.TempTransResult;
import kd.bos.fileservice.extension.FileServiceExt;

public interface FileService {

    /** 存入文件，返回其路径（有文件服务扩展时为扩展给出的标识） */
    String upload(FileItem fileItem);

    List<String> upload(FileItem[] fileItems);

    /** 图片超过 capacity 字节时先压缩再存入 */
    String compressPicUpload(FileItem fileItem, long capacity);

    void download(String path, OutputStream out, String userAgent);

    void download(String path, HttpServletResponse servletResponse, String userAgent);

    Map<String, Object> download(String path, String userAgent, String ext);

    InputStream download(String path, Map<String, String> header, Map<String, String> resHeader);

    InputStream getInputStream(String path);

    void delete(String path);

    /** 按请求把文件与目录打成 zip 写出 */
    void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent);

    void batchDownload(BatchDownloadRequest request, HttpServletResponse servletResponse, String userAgent);

    List<String> getForbiddenExtensions();

    List<String> getAllowExtensions();

    /** 上传大小上限，单位 MB；0 表示未设置 */
    int getMaxUploadSize();

    String getTicket();

    boolean exists(String path);

    Map<String, Object> preview(String fileName, String path, String userAgent);

    void removePreview(String id);

    Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn);

    Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config);

    Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn,
            Map<String, String> config);

    void deletePreviewCacheWps(String url, Map<String, String> config);

    /** 把临时文件的内容存到各文件项的路径上 */
    default List<TempTransResult> moveTempFile(List<FileItem> persistFileItems) {
        List<TempTransResult> results = new ArrayList<>();
        if (persistFileItems != null) {
            for (FileItem item : persistFileItems) {
                results.add(new TempTransResult(item.getPath(), upload(item)));
            }
        }
        return results;
    }

    /** 文件字节数 */
    default long getFileSize(String path) {
        long size = 0L;
        try (InputStream in = getInputStream(path)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                size += n;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return size;
    }

    /** 上传大小上限，单位字节；0 表示未设置 */
    default long maxUploadSize() {
        return getMaxUploadSize() * 1024L * 1024L;
    }

    /** 文件服务扩展（路径映射、安全检查、写出前处理）；没有时为 null */
    default FileServiceExt getFileServiceExt() {
        return null;
    }
}
