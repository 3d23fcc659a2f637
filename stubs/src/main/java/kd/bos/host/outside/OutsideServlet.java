// 平台替身：外部文档服务替身的公共部分：参数读取、JSON 应答、本替身的地址。
package kd.bos.host.outside;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostSettings;

abstract class OutsideServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /** 本替身挂载处的完整地址，如 http://127.0.0.1:8090/yozo */
    static String mountUrl(HttpServletRequest req) {
        return HostSettings.baseUrl() + req.getServletPath();
    }

    static String path(HttpServletRequest req) {
        return req.getPathInfo() == null ? "" : req.getPathInfo();
    }

    static Map<String, Object> params(HttpServletRequest req) {
        Map<String, Object> params = new LinkedHashMap<>();
        req.getParameterMap().forEach((k, v) -> params.put(k, v.length == 1 ? v[0] : v));
        return params;
    }

    static String query(Map<String, ?> params) {
        StringBuilder sb = new StringBuilder();
        params.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : "&").append(k).append('=')
                .append(URLEncoder.encode(String.valueOf(v), StandardCharsets.UTF_8)));
        return sb.toString();
    }

    static void writeJson(HttpServletResponse resp, int status, Object body) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json;charset=UTF-8");
        resp.getOutputStream().write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
    }

    /** 浏览器打开服务所给地址时看到的页面：服务名、页面路径与收到的参数 */
    static void writePage(HttpServletRequest req, HttpServletResponse resp, String server) throws IOException {
        JSONObject page = new JSONObject(true);
        page.put("server", server);
        page.put("page", path(req));
        page.put("params", params(req));
        writeJson(resp, HttpServletResponse.SC_OK, page);
    }
}
