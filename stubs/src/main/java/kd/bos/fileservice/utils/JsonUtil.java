// 平台替身：把 JSON 文本或文件流写到响应。
package kd.bos.fileservice.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class JsonUtil {

    private JsonUtil() {
    }

    public static void writeResponseJson(HttpServletResponse response, String json) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        OutputStream out = response.getOutputStream();
        out.write(json.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** 写出并关闭流；内容类型由调用方先设好 */
    public static void writeResponseStream(HttpServletResponse response, InputStream in) throws IOException {
        try (InputStream src = in) {
            OutputStream out = response.getOutputStream();
            IOUtils.copy(src, out);
            out.flush();
        }
    }
}
