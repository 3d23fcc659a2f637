// 平台替身：WPS 私有化部署服务：GET /open/api/{preview|edit}/v1/files/<文件id>/link 验 WPS-4 签名后答出在线预览、编辑页地址，并答该页面。
package kd.bos.host.outside;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;

import com.alibaba.fastjson.JSONObject;

import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;

public class WpsPrivateServer extends OutsideServlet {

    private static final long serialVersionUID = 1L;

    private static final Pattern LINK = Pattern.compile("/open(/api/(preview|edit)/v1/files/([^/]+)/link)");

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = path(req);
        if (path.startsWith("/office/")) {
            writePage(req, resp, "wps-private");
            return;
        }
        Matcher m = LINK.matcher(path);
        if (!m.matches()) {
            writeJson(resp, HttpServletResponse.SC_NOT_FOUND, "not found: " + path);
            return;
        }
        JSONObject answer = new JSONObject(true);
        String query = req.getQueryString() == null ? "" : req.getQueryString();
        String signed = "WPS-4" + req.getMethod() + m.group(1) + (query.isEmpty() ? "" : "?" + query)
                + req.getHeader("Content-type") + req.getHeader("Wps-Docs-Date");
        String auth = String.valueOf(req.getHeader("Wps-Docs-Authorization"));
        int colon = auth.lastIndexOf(':');
        String secret = colon < 0 || !auth.startsWith("WPS-4 ") ? null : secretOf(auth.substring(6, colon));
        if (secret == null || !hmacSha256(signed, secret).equals(auth.substring(colon + 1))) {
            answer.put("code", 40003);
            answer.put("msg", "signature mismatch: " + auth);
        } else {
            String type = req.getParameter("type");
            answer.put("code", 200);
            answer.put("data", new JSONObject().fluentPut("link",
                    mountUrl(req) + "/office/" + type + "/" + m.group(3) + "?mode=" + m.group(2) + "&" + query));
            answer.put("msg", "success");
        }
        writeJson(resp, HttpServletResponse.SC_OK, answer);
    }

    /** 应用密钥：按应用包名在文件服务器配置（预览、编辑两套）中找 */
    private static String secretOf(String appId) {
        Map<String, Object> config = ServiceSvcFactory.getService(IParameterReaderService.class)
                .loadPublicParameterFromCache("bos_fileserverconfig");
        for (String suffix : new String[]{"1", "2"}) {
            if (config != null && !appId.isEmpty() && appId.equals(config.get("apppackage" + suffix))) {
                return String.valueOf(config.get("appsecret" + suffix));
            }
        }
        return null;
    }

    private static String hmacSha256(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Hex.encodeHexString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }
}
