/*
 * Checks that when the system property fileservice.attach.ext names TestBatchDownloadExtService,
 * an attachment uploaded with the body "hello" downloads as the extension's replacement text
 * instead, and that the Content-Length header matches that replacement rather than the five
 * uploaded bytes.
 */
package kd.bos.web.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.HostSettings;
import kd.bos.host.HostTestSupport;

/**
 * 配置为附件文件服务扩展时，下载的内容换成它的文字，长度随之。
 */
class TestBatchDownloadExtServiceTest extends HostTestSupport {

    static {
        // Set in a static initializer so the property is already present when startHost runs
        // inside the test.
        System.setProperty("fileservice.attach.ext", TestBatchDownloadExtService.class.getName());
    }

    @Test
    void downloadIsReplacedByItsText() throws Exception {
        startHost();
        // The upload reply is JSON whose url field is sent back, URL-encoded, as the path
        // parameter of the download.
        String url = JSON.parseObject(text(upload("/attachment/upload.do?fId=att_target&appId=bos", "a.txt",
            "hello".getBytes(StandardCharsets.UTF_8)))).getString("url");
        assertEquals("被加密了", text(http("GET", "/attachment/download.do?fId=att_target&path="
            + URLEncoder.encode(url, StandardCharsets.UTF_8), null, null)));
        // 发的长度是换后文字的长度
        HttpURLConnection c = (HttpURLConnection) new URL(HostSettings.baseUrl() + "/attachment/download.do?fId=att_target&path="
            + URLEncoder.encode(url, StandardCharsets.UTF_8)).openConnection();
        // A second request reads only the header: the four CJK characters take three UTF-8 bytes
        // each, so 12 is expected where the uploaded body had 5.
        assertEquals("被加密了".getBytes(StandardCharsets.UTF_8).length, c.getContentLengthLong());
    }
}
