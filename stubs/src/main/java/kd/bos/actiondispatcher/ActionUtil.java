// 平台替身：web 动作的应答输出。
package kd.bos.actiondispatcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

public final class ActionUtil {

    private ActionUtil() {
    }

    public static void writeResponseJson(HttpServletResponse response, String json) throws IOException {
        write(response, "application/json;charset=UTF-8", json);
    }

    public static void writeResponseResult(HttpServletResponse response, String text) throws IOException {
        write(response, "text/plain;charset=UTF-8", text);
    }

    private static void write(HttpServletResponse response, String contentType, String text) throws IOException {
        response.setContentType(contentType);
        byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        response.getOutputStream().write(bytes);
        response.getOutputStream().flush();
    }
}
