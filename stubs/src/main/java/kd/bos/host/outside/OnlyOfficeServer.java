// 平台替身：OnlyOffice 文档服务的编辑结果缓存：PUT/POST /cache/<key> 存入编辑后的文档，GET /cache/<key> 取回（保存回调 url 所指处）。
package kd.bos.host.outside;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSONObject;

public class OnlyOfficeServer extends OutsideServlet {

    private static final long serialVersionUID = 1L;

    private final Map<String, byte[]> cache = new ConcurrentHashMap<>();

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String key = cacheKey(req);
        if (key == null) {
            writeJson(resp, HttpServletResponse.SC_NOT_FOUND, "not found: " + path(req));
            return;
        }
        cache.put(key, req.getInputStream().readAllBytes());
        writeJson(resp, HttpServletResponse.SC_OK, new JSONObject(true).fluentPut("key", key)
                .fluentPut("url", mountUrl(req) + "/cache/" + key));
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        doPut(req, resp);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String key = cacheKey(req);
        byte[] doc = key == null ? null : cache.get(key);
        if (doc == null) {
            writeJson(resp, HttpServletResponse.SC_NOT_FOUND, "not found: " + path(req));
            return;
        }
        resp.setContentType("application/octet-stream");
        resp.getOutputStream().write(doc);
    }

    private static String cacheKey(HttpServletRequest req) {
        String path = path(req);
        return path.startsWith("/cache/") && path.length() > "/cache/".length() ? path.substring("/cache/".length()) : null;
    }
}
