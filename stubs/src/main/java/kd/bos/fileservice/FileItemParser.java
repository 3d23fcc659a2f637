// 平台替身：把 multipart 上传请求解析成 FileItem（servlet 3.1 的 getParts，Jetty 下自带 multipart 配置）。
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

import org.apache.commons.io.IOUtils;

public class FileItemParser {

    /** Jetty 按此请求属性取 multipart 配置（servlet 没有声明 @MultipartConfig 时） */
    private static final String JETTY_MULTIPART_CONFIG = "org.eclipse.jetty.multipartConfig";

    private FileItemParser() {
    }

    /**
     * 取请求中的第一个文件部分；表单字段 fileName（缺省用上传的文件名）、path、appId、fId、type、pageId
     * 也可在查询参数里。
     */
    public static FileItem parseHttpRequest(HttpServletRequest request) {
        if (request.getAttribute(JETTY_MULTIPART_CONFIG) == null) {
            request.setAttribute(JETTY_MULTIPART_CONFIG,
                    new MultipartConfigElement(System.getProperty("java.io.tmpdir"), -1L, -1L, 1024 * 1024));
        }
        Part filePart = null;
        Map<String, String> fields = new HashMap<>();
        try {
            for (Part part : request.getParts()) {
                if (part.getSubmittedFileName() != null) {
                    if (filePart == null) {
                        filePart = part;
                    }
                } else {
                    try (InputStream in = part.getInputStream()) {
                        fields.put(part.getName(), IOUtils.toString(in, StandardCharsets.UTF_8));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ServletException | IllegalStateException e) {
            throw new KDException(e, new ErrorCode("UPLOAD_PARSE_ERROR", "not a multipart upload request: " + e.getMessage()));
        }
        if (filePart == null) {
            throw new KDException(new ErrorCode("UPLOAD_NO_FILE", "the upload request holds no file"));
        }
        String fileName = field(request, fields, "fileName");
        if (fileName == null || fileName.isEmpty()) {
            fileName = new File(filePart.getSubmittedFileName().replace('\\', '/')).getName();
        }
        InputStream in;
        try {
            in = filePart.getInputStream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        FileItem item = new FileItem(fileName, field(request, fields, "path"), in);
        item.setAppId(field(request, fields, "appId"));
        item.setFId(field(request, fields, "fId"));
        item.setType(field(request, fields, "type"));
        item.setPageId(field(request, fields, "pageId"));
        return item;
    }

    private static String field(HttpServletRequest request, Map<String, String> fields, String name) {
        String v = fields.get(name);
        return v != null ? v : request.getParameter(name);
    }
}
