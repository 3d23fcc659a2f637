// 平台替身：web API 入口 /webapi/<插件类的简单名>：请求体的 JSON 作参数，每个请求新建插件，应答为插件结果的 JSON。
package kd.bos.host.webapi;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.api.ApiResult;

public class WebApiServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Map<String, String> PLUGINS = Map.of(
            "AttachmentWebApiPlugin", "kd.bos.service.webapi.AttachmentWebApiPlugin",
            "BatSyncAttachmentWebApiPlugin", "kd.bos.service.webapi.attachment.BatSyncAttachmentWebApiPlugin");

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String name = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        String className = PLUGINS.get(name);
        if (className == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "no web api " + name);
            return;
        }
        String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        @SuppressWarnings("unchecked")
        Map<String, Object> params = body.trim().isEmpty() ? null : JSON.parseObject(body, Map.class);
        IBillWebApiPlugin plugin = (IBillWebApiPlugin) TypesContainer.createInstance(className);
        ApiResult result = plugin.doCustomService(params);
        response.setContentType("application/json;charset=UTF-8");
        response.getOutputStream().write(JSON.toJSONString(result, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
    }
}
