/*
 * Exercises the temporary file web actions against a started test host over HTTP. It covers
 * storing content through testPut, downloading it, serving it through print.do as an inline PDF,
 * and removing it. It also covers one-time links that work only once and a password download that
 * must appear in the attachment operation log. Each test stores its own file through put, which
 * scrapes the download URL out of the response text.
 */
package kd.bos.cache.tempfile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.host.HostSettings;
import kd.bos.host.HostTestSupport;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.util.EncryptUtils;

/**
 * 临时文件动作：存入、下载（含一次性链接）、以 PDF 内联打印、移除。
 */
class TempFileWebActionTest extends HostTestSupport {

    /**
     * The host is started once for all tests in the class.
     */
    @BeforeAll
    static void start() throws Exception {
        startHost();
    }

    static String put(String content) throws Exception {
        String answer = text(http("GET", "/tempfile/testPut.do?filename=note.txt&content=" + content, null, null));
        // The answer is not strict JSON; the pattern captures tempfile/download.do? and the query
        // up to whitespace before the closing brace.
        Matcher m = Pattern.compile("'url':(tempfile/download\\.do\\?\\S+)}").matcher(answer);
        assertTrue(m.find(), answer);
        // The leading slash turns the match into a path relative to the base URL, as the http
        // helper expects.
        return "/" + m.group(1);
    }

    @Test
    void putDownloadPrintAndRemove() throws Exception {
        String url = put("abc");
        Object[] got = http("GET", url, null, null);
        assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), (byte[]) got[1]);

        HttpURLConnection print = (HttpURLConnection) new URL(HostSettings.baseUrl()
            + url.replace("download.do", "print.do")).openConnection();
        assertEquals("application/pdf", print.getContentType());
        assertTrue(print.getHeaderField("Content-Disposition").startsWith("inline; filename=\"note.txt\""));
        assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), print.getInputStream().readAllBytes());

        // remove.do is called without the file's query, and only its success status is asserted.
        assertEquals("{\"status\":\"success\"}", text(http("GET", "/tempfile/remove.do", null, null)));
    }

    @Test
    void oneTimeLinkDownloadsOnce() throws Exception {
        String url = put("once");
        String link = AttachmentServiceHelper.genCustomAttachUrl(new DisposableUrlParam(url.substring(1), "att_target",
            null, "2NJ5XVVCMBCL")).substring(HostSettings.baseUrl().length());
        assertEquals("once", text(http("GET", link, null, null)));
        // The second use must answer with the expired-link message rather than the content.
        assertTrue(text(http("GET", link, null, null)).contains("文件下载链接失效！"));
    }

    @Test
    void passwordDownloadIsLoggedAsDownloaded() throws Exception {
        // The encrypted password is URL-encoded so it travels intact as one query parameter.
        String url = put("locked") + "&fId=att_target&fileName=locked.txt&password=" + URLEncoder.encode(EncryptUtils.encrypt("", "pw1"), "UTF-8");
        assertEquals(200, http("GET", url, null, null)[0]);
        // Opening the operation log list and finding the file name shows the password download was
        // recorded.
        String rows = form("action", "open", "formId", "bos_attachment_oplog_list").toJSONString();
        assertTrue(rows.contains("\"filename\":\"locked.txt\""), rows);
    }
}
