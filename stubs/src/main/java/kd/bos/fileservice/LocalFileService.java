// 平台替身：文件服务的实现：文件存在数据目录 files/ 下；路径经文件服务扩展映射；预览交给预览服务。
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.preview.PreviewService;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.host.HostSettings;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.IOUtils;

public class LocalFileService implements FileService {

    private static final Log log = LogFactory.getLog(LocalFileService.class);

    /** 设置项：禁止上传的扩展名（逗号分隔） */
    public static final String FORBIDDEN_EXT_SETTING = "fileservice.forbiddenext";
    /** 设置项：只许上传的扩展名（逗号分隔，空为不限） */
    public static final String ALLOW_EXT_SETTING = "fileservice.allowext";
    /** 设置项：上传大小上限（MB，0 为未设置） */
    public static final String MAX_UPLOAD_SIZE_SETTING = "fileservice.maxuploadsize";

    private final File root;
    private final FileServiceExt ext;
    private final PreviewService previewService;

    public LocalFileService(File root, FileServiceExt ext, PreviewService previewService) {
        this.root = root;
        this.ext = ext;
        this.previewService = previewService;
        root.mkdirs();
        previewService.init(this);
    }

    // ---- 路径 ----

    private String realPath(String path) {
        String mark = "/attachment/download.do?path=";
        int at = path == null ? -1 : path.indexOf(mark);
        if (at >= 0) { // 附件的完整下载地址（UrlService.getAttachmentFullUrl）：取其 path 参数
            path = java.net.URLDecoder.decode(path.substring(at + mark.length()).split("&")[0], StandardCharsets.UTF_8);
        }
        if (ext != null) {
            String real = ext.getRealPath(path);
            if (real != null) {
                return real;
            }
        }
        return path;
    }

    private File toFile(String path) {
        if (path == null || path.trim().isEmpty()) {
            throw new KDException(new ErrorCode("Invalid Path!", "文件路径为空"));
        }
        String p = path.replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        File file = new File(root, p);
        try {
            String rootPath = root.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(rootPath)) {
                throw new KDException(new ErrorCode("Invalid Path!", "文件路径不在文件服务目录内：" + path));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }

    private File existingFile(String path) {
        File file = toFile(realPath(path));
        if (!file.isFile()) {
            throw new KDException(new ErrorCode("File NotFound", "文件不存在：" + path));
        }
        return file;
    }

    /** 路径上已有文件时，在扩展名前加 _1、_2…… */
    private String freePath(String path) {
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        String base = dot > slash ? path.substring(0, dot) : path;
        String suffix = dot > slash ? path.substring(dot) : "";
        for (int i = 1;; i++) {
            String candidate = base + "_" + i + suffix;
            if (!toFile(candidate).exists()) {
                return candidate;
            }
        }
    }

    // ---- 上传 ----

    @Override
    public String upload(FileItem fileItem) {
        String path = fileItem.getPath();
        File file = toFile(path);
        if (file.exists() && fileItem.isCreateNewFileWhenExists()) {
            path = freePath(path);
            file = toFile(path);
        }
        InputStream in = fileItem.getInputStream();
        if (ext != null) {
            in = ext.checkFile(in, fileItem.getFileName());
        }
        file.getParentFile().mkdirs();
        try {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            file.delete();
            throw new UncheckedIOException("cannot store " + path, e);
        }
        log.info("file service stored " + path + " (" + file.length() + " bytes)");
        return ext != null ? ext.save(path) : path;
    }

    @Override
    public List<String> upload(FileItem[] fileItems) {
        List<String> stored = new ArrayList<>(fileItems.length);
        try {
            for (FileItem item : fileItems) {
                stored.add(upload(item));
            }
        } catch (RuntimeException e) {
            for (String path : stored) {
                try {
                    delete(path);
                } catch (RuntimeException ex) {
                    log.error("cannot remove " + path + " after a failed upload", ex);
                }
            }
            throw e;
        }
        return stored;
    }

    @Override
    public String compressPicUpload(FileItem fileItem, long capacity) {
        InputStream compressed = FileUtil.compressPic(fileItem.getFileName(), fileItem.getInputStream(), capacity);
        FileItem item = new FileItem(fileItem.getFileName(), fileItem.getPath(), compressed);
        item.setCreateNewFileWhenExists(fileItem.isCreateNewFileWhenExists());
        item.setAppId(fileItem.getAppId());
        item.setFId(fileItem.getFId());
        item.setType(fileItem.getType());
        item.setPageId(fileItem.getPageId());
        return upload(item);
    }

    // ---- 读取与下载 ----

    @Override
    public InputStream getInputStream(String path) {
        try {
            return new FileInputStream(existingFile(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean exists(String path) {
        if (path == null || path.trim().isEmpty()) {
            return false;
        }
        return toFile(realPath(path)).isFile();
    }

    @Override
    public long getFileSize(String path) {
        return existingFile(path).length();
    }

    @Override
    public void delete(String path) {
        File file = toFile(realPath(path));
        if (file.isFile() && !file.delete()) {
            throw new UncheckedIOException(new IOException("cannot delete " + path));
        }
    }

    @Override
    public void download(String path, OutputStream out, String userAgent) {
        try (InputStream in = getInputStream(path)) {
            IOUtils.copy(in, out);
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void download(String path, HttpServletResponse servletResponse, String userAgent) {
        InputStream in = getInputStream(path);
        if (ext != null) {
            InputStream stored = in;
            in = ext.beforeWriteToResponse(path, in, userAgent);
            if (in != stored) { // 扩展换了内容：发的长度是换后内容的长度
                try (InputStream replaced = in; InputStream old = stored) {
                    byte[] content = IOUtils.toByteArray(replaced);
                    servletResponse.setContentLengthLong(content.length);
                    in = new ByteArrayInputStream(content);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        try (InputStream src = in) {
            OutputStream out = servletResponse.getOutputStream();
            IOUtils.copy(src, out);
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** 结果：status=success，result=文件流 */
    @Override
    public Map<String, Object> download(String path, String userAgent, String ext) {
        Map<String, Object> result = new HashMap<>(2);
        result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.SUCCESS.getEnumName());
        result.put(PreviewParams.RESULT.getEnumName(), getInputStream(path));
        return result;
    }

    /** 响应头里放 Content-Length */
    @Override
    public InputStream download(String path, Map<String, String> header, Map<String, String> resHeader) {
        File file = existingFile(path);
        if (resHeader != null) {
            resHeader.put("Content-Length", String.valueOf(file.length()));
        }
        return getInputStream(path);
    }

    // ---- 批量下载 ----

    @Override
    public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
        ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8);
        try {
            Set<String> names = new HashSet<>();
            zipFiles(zip, names, "", request.getFiles(), userAgent);
            zipDirs(zip, names, "", request.getDirs(), userAgent);
            zip.finish();
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void batchDownload(BatchDownloadRequest request, HttpServletResponse servletResponse, String userAgent) {
        if (!servletResponse.containsHeader("Content-Disposition") && request.getFileName() != null) {
            try {
                servletResponse.setHeader("Content-Disposition", "attachment;filename*=UTF-8''"
                        + URLEncoder.encode(request.getFileName(), "UTF-8").replace("+", "%20"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (servletResponse.getContentType() == null) {
            servletResponse.setContentType("application/zip");
        }
        try {
            batchDownload(request, servletResponse.getOutputStream(), userAgent);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void zipDirs(ZipOutputStream zip, Set<String> names, String parent, BatchDownloadRequest.Dir[] dirs,
            String userAgent) throws IOException {
        if (dirs == null) {
            return;
        }
        for (BatchDownloadRequest.Dir dir : dirs) {
            if (dir == null) {
                continue;
            }
            String dirPath = parent + dir.getName() + "/";
            if (names.add(dirPath)) {
                zip.putNextEntry(new ZipEntry(dirPath));
                zip.closeEntry();
            }
            zipFiles(zip, names, dirPath, dir.getFiles(), userAgent);
            zipDirs(zip, names, dirPath, dir.getDirs(), userAgent);
        }
    }

    private void zipFiles(ZipOutputStream zip, Set<String> names, String parent, BatchDownloadRequest.File[] files,
            String userAgent) throws IOException {
        if (files == null) {
            return;
        }
        for (BatchDownloadRequest.File file : files) {
            if (file == null) {
                continue;
            }
            String entryName = uniqueName(names, parent + file.getName());
            InputStream in = getInputStream(file.getUrl());
            if (ext != null) {
                in = ext.beforeWriteToResponse(file.getUrl(), in, userAgent);
            }
            try (InputStream src = in) {
                zip.putNextEntry(new ZipEntry(entryName));
                IOUtils.copy(src, zip);
                zip.closeEntry();
            }
        }
    }

    /** 同一目录下同名文件依次改为 name(1).ext、name(2).ext…… */
    private static String uniqueName(Set<String> names, String name) {
        if (names.add(name)) {
            return name;
        }
        int slash = name.lastIndexOf('/');
        int dot = name.lastIndexOf('.');
        String base = dot > slash ? name.substring(0, dot) : name;
        String suffix = dot > slash ? name.substring(dot) : "";
        for (int i = 1;; i++) {
            String candidate = base + "(" + i + ")" + suffix;
            if (names.add(candidate)) {
                return candidate;
            }
        }
    }

    // ---- 上传限制与票据 ----

    @Override
    public List<String> getForbiddenExtensions() {
        return extList(HostSettings.get(FORBIDDEN_EXT_SETTING, ""));
    }

    @Override
    public List<String> getAllowExtensions() {
        return extList(HostSettings.get(ALLOW_EXT_SETTING, ""));
    }

    private static List<String> extList(String setting) {
        if (setting.trim().isEmpty()) {
            return new ArrayList<>();
        }
        List<String> list = new ArrayList<>();
        for (String e : Arrays.asList(setting.split(","))) {
            String ext = e.trim().toLowerCase(Locale.ENGLISH);
            if (ext.startsWith(".")) {
                ext = ext.substring(1);
            }
            if (!ext.isEmpty()) {
                list.add(ext);
            }
        }
        return list;
    }

    @Override
    public int getMaxUploadSize() {
        return Integer.parseInt(HostSettings.get(MAX_UPLOAD_SIZE_SETTING, "0").trim());
    }

    /** 一次性的访问票据 */
    @Override
    public String getTicket() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    @Override
    public FileServiceExt getFileServiceExt() {
        return ext;
    }

    // ---- 预览 ----

    @Override
    public Map<String, Object> preview(String fileName, String path, String userAgent) {
        return previewService.preview(fileName, path, userAgent);
    }

    @Override
    public void removePreview(String id) {
        previewService.removePreview(id);
    }

    @Override
    public Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn) {
        return previewService.previewFromCache(fileName, path, userAgent, cacheIn);
    }

    @Override
    public Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config) {
        return previewService.previewWPS(fileName, path, userAgent, config);
    }

    @Override
    public Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn,
            Map<String, String> config) {
        return previewService.previewFromCacheWPS(fileName, path, userAgent, cacheIn, config);
    }

    @Override
    public void deletePreviewCacheWps(String url, Map<String, String> config) {
        previewService.deletePreviewCacheWps(url, config);
    }

    @Override
    public String toString() {
        return "LocalFileService[" + root + ", ext=" + (ext == null ? "none" : ext.getClass().getName()) + "]";
    }
}
