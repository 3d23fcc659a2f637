// 平台替身：/form.do：表单引擎的入口，请求与应答都是 JSON（请求体原样，或表单参数、查询参数 data）。
package kd.bos.host.form;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class FormServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (body.startsWith("data=")) {
            body = URLDecoder.decode(body.substring("data=".length()), StandardCharsets.UTF_8);
        } else if (body.trim().isEmpty() && request.getParameter("data") != null) {
            body = request.getParameter("data");
        }
        JSONObject req;
        try {
            req = body.trim().isEmpty() ? new JSONObject() : JSON.parseObject(body);
        } catch (RuntimeException e) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            write(response, "{\"success\":false,\"message\":\"请求不是 JSON\"}");
            return;
        }
        Map<String, Object> answer = FormEngine.handle(req);
        write(response, JSON.toJSONString(answer, SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteMapNullValue));
    }

    private static void write(HttpServletResponse response, String json) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        response.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
    }
}
