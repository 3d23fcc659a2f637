// 平台替身：KKFileView 预览服务：onlinePreview 解出 Base64 的文件地址，答出它要预览的文件与水印。
package kd.bos.host.outside;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSONObject;

public class KKFileViewServer extends OutsideServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String url = req.getParameter("url");
        if (!"/onlinePreview".equals(path(req)) || url == null) {
            writeJson(resp, HttpServletResponse.SC_NOT_FOUND, "not found: " + path(req));
            return;
        }
        String fileUrl;
        try {
            fileUrl = new String(Base64.getDecoder().decode(url.replace(' ', '+')), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            writeJson(resp, HttpServletResponse.SC_BAD_REQUEST, "url is not base64: " + url);
            return;
        }
        int i = fileUrl.indexOf("fullfilename=");
        JSONObject page = new JSONObject(true);
        page.put("server", "kkfileview");
        page.put("url", fileUrl);
        page.put("fullfilename", i < 0 ? null : fileUrl.substring(i + "fullfilename=".length()));
        for (String key : new String[]{"watermarkTxt", "watermarkFontsize", "watermarkColor", "watermarkAlpha"}) {
            page.put(key, req.getParameter(key));
        }
        // kkFileView itself answers onlinePreview with an HTML page that renders the file; this
        // stub answers JSON naming the decoded url, file name and watermark parameters instead.
        writeJson(resp, HttpServletResponse.SC_OK, page);
    }
}
