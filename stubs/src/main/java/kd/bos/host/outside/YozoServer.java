// 平台替身：永中服务：FCS 预览（POST /fcs/composite/httpfile）与 WO 编辑（POST /wo/api.do），答出由请求参数拼成的预览、编辑地址，并答这些地址的页面。
package kd.bos.host.outside;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class YozoServer extends OutsideServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        JSONObject answer = new JSONObject(true);
        if ("/fcs/composite/httpfile".equals(path(req))) {
            Map<String, Object> params = params(req);
            boolean ok = req.getParameter("fileUrl") != null;
            answer.put("errorcode", ok ? 0 : 1);
            answer.put("message", ok ? "" : "fileUrl is empty");
            if (ok) {
                answer.put("data", new JSONObject().fluentPut("viewUrl", mountUrl(req) + "/fcs/view?" + query(params)));
            }
        } else if ("/wo/api.do".equals(path(req))) {
            JSONObject json;
            try {
                json = JSON.parseObject(URLDecoder.decode(String.valueOf(req.getParameter("jsonParams")), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                json = null;
            }
            if (json == null || json.getJSONObject("params") == null) {
                answer.put("errorCode", "1");
                answer.put("errorMessage", "jsonParams is not valid");
            } else {
                Map<String, Object> params = json.getJSONObject("params");
                params.put("method", json.get("method"));
                answer.put("errorCode", "0");
                answer.put("result", new JSONObject().fluentPut("urls", mountUrl(req) + "/wo/edit?" + query(params)));
            }
        } else {
            writeJson(resp, HttpServletResponse.SC_NOT_FOUND, "not found: " + path(req));
            return;
        }
        writeJson(resp, HttpServletResponse.SC_OK, answer);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if ("/fcs/view".equals(path(req)) || "/wo/edit".equals(path(req))) {
            writePage(req, resp, "/wo/edit".equals(path(req)) ? "yozo-edit" : "yozo-preview");
        } else {
            writeJson(resp, HttpServletResponse.SC_NOT_FOUND, "not found: " + path(req));
        }
    }
}
