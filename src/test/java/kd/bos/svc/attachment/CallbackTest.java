/*
 * Covers in-place document editing end to end. The handle classes build edit links from a download
 * URL and a page id. The host's routes under /attachment/v1/3rd/ and /v3/3rd/ answer file info,
 * permissions and user lookups, and accept edited files. Each accepted save is stored as a
 * temporary file whose key and URL are pushed to the page in a saveOfficeDocument message, which
 * pushed reads back from MsgSendFactory. start stores the editor credentials, the onlyoffice
 * address and the Plugged class name once for all tests. Plugged records saveEditFile calls and
 * answers the other/op path.
 */
package kd.bos.svc.attachment;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.attachment.util.AttachmentCommonUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.form.control.UrlUtil;
import kd.bos.host.HostSettings;
import kd.bos.host.HostTestSupport;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.param.ParameterStore;
import kd.bos.svc.attachment.service.ThirdPreviewAndEditService;
import kd.bos.svc.attachment.service.args.SaveEditFileArgs;
import kd.bos.svc.attachment.wps.edit.WpsEditHandle;
import kd.bos.svc.attachment.wps.pri.WpsPrivateHandle;
import kd.bos.svc.attachment.wps.v3.WpsV3Handle;
import kd.bos.svc.attachment.yozo.YozoDocumentHandle;

/**
 * 在线编辑的入口（平台从代码调用）及外部文档服务回调 /attachment/v1/3rd/*、/v3/3rd/*。
 */
class CallbackTest extends HostTestSupport {

    /**
     * The original content of every uploaded w.docx. EDITED is what every save sends, so comparing
     * bytes tells the original from the edited file.
     */
    static final byte[] DOCX = "docx-bytes".getBytes(StandardCharsets.UTF_8);
    static final byte[] EDITED = "edited-bytes".getBytes(StandardCharsets.UTF_8);

    /** 由自定义参数 THIRD_PREVIEW_EDIT_IMPL_CLASSNAME 挂上的第三方预览编辑服务 */
    public static class Plugged implements ThirdPreviewAndEditService {
        /**
         * Kept in call order; tests read the last entry after a save.
         */
        static final List<SaveEditFileArgs> SAVED = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void execute(HttpServletRequest request, HttpServletResponse response) {
            try {
                response.getWriter().write("plugged " + request.getRequestURI());
            } catch (IOException e) {
                // Rethrown unchecked because execute declares no checked exception.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void saveEditFile(SaveEditFileArgs args) {
            SAVED.add(args);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        startHost();
        // Loaded and saved back so that existing file-server settings stay and only these keys are
        // added.
        Map<String, Object> cfg = ParameterStore.load("bos_fileserverconfig");
        cfg.put("wpsappid2", "app2");
        cfg.put("wpsappsecret2", "sec2");
        // Points the onlyoffice address at the host itself; the OnlyOffice test stores the edited
        // document under /onlyoffice/cache/ there.
        cfg.put("onlyofficedeployaddress1", HostSettings.baseUrl() + "/onlyoffice");
        ParameterStore.save("bos_fileserverconfig", cfg);
        // Names Plugged as the custom preview-and-edit implementation for every test in the class.
        ParameterStore.save(ParameterStore.CUSTOM,
            Collections.singletonMap("THIRD_PREVIEW_EDIT_IMPL_CLASSNAME", Plugged.class.getName()));
    }

    /** 带请求头的请求；有 fileName 时以 multipart 上传 content */
    static String call(String method, String pathOrUrl, String fileName, byte[] content, String... headers) throws Exception {
        // Paths are resolved against the base URL. Full URLs, such as the YozoDocumentHandle edit
        // URL or its callback, are used as given.
        HttpURLConnection c = (HttpURLConnection) new URL(pathOrUrl.startsWith("http") ? pathOrUrl
            : HostSettings.baseUrl() + pathOrUrl).openConnection();
        c.setRequestMethod(method);
        // headers alternate name and value, so their count must be even.
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (content != null) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // With a file name, the body is one multipart part named file, delimited by boundary
            // B0; without one, the content is sent raw.
            if (fileName != null) {
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B0");
                body.write(("--B0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            }
            body.write(content);
            // The closing boundary is written only for multipart bodies.
            body.write(fileName != null ? "\r\n--B0--\r\n".getBytes(StandardCharsets.UTF_8) : new byte[0]);
            c.setDoOutput(true);
            c.getOutputStream().write(body.toByteArray());
        }
        // HttpURLConnection.getInputStream throws on error statuses, so refusals are read from the
        // JSON body of a normal answer, as with code 40003 below.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Fetches an absolute URL, such as a download_url or a pushed temporary-file URL.
     */
    static byte[] bytes(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** 最近推给该页面的 saveOfficeDocument 消息中的 [fileKey, 临时文件地址] */
    static String[] pushed(String pageId) {
        // Keeps the last sent message whose first element equals pageId. If none matches, last
        // stays null and the next line throws.
        String[] last = null;
        for (String[] m : MsgSendFactory.sent()) {
            last = pageId.equals(m[0]) ? m : last;
        }
        // Reads only the first message of the sent JSON array and its first parameter object.
        JSONObject msg = JSON.parseArray(last[1]).getJSONObject(0);
        assertEquals("saveOfficeDocument", msg.getString("a"));
        JSONObject p = msg.getJSONArray("p").getJSONObject(0);
        return new String[] {p.getString("fileKey"), p.getString("url")};
    }

    static String attachment() throws Exception {
        String path = JSON.parseObject(text(upload("/attachment/upload.do?fId=att_target&appId=bos", "w.docx", DOCX)))
            .getString("url");
        // A download.do URL for a freshly uploaded w.docx; the edit handles take such URLs as the
        // file to edit.
        return HostSettings.baseUrl() + "/attachment/download.do?path=" + URLEncoder.encode(path, "UTF-8");
    }

    @Test
    void wpsAndYozoEditLinksAndTheirSaves() throws Exception {
        String url = attachment();
        // Template for the new-file links, cached for 7200 seconds under a full URL.
        String template = CacheFactory.getCommonCacheFactory().getTempFileCache()
            .saveAsFullUrl("new.docx", new ByteArrayInputStream(DOCX), 7200);

        // WPS 开放平台编辑链接，WPS 按 _w_id 取可写的文件信息，保存后推给页面
        String link = WpsEditHandle.createWpsEditUrl(url, "root1");
        // The link ends with isPreview=0, the page id passed as p, and the file name of the
        // uploaded file.
        assertTrue(link.endsWith("&isPreview=0&p=root1&_w_fname=w.docx"), link);
        // Only the _w_id taken from the link identifies the file on the info route.
        JSONObject file = JSON.parseObject(call("GET", "/attachment/v1/3rd/file/info?isPreview=0&_w_id="
            + UrlUtil.getParam(link, "_w_id"), null, null));
        assertEquals("write", file.getJSONObject("user").getString("permission"));
        assertArrayEquals(DOCX, bytes(file.getJSONObject("file").getString("download_url")));
        String fileId = file.getJSONObject("file").getString("id");
        // The save sends the file id in the x-weboffice-file-id header and customEditInfo in the
        // query. The answer keeps the id, gives version 1 and reports the new size.
        JSONObject saved = JSON.parseObject(call("POST", "/attachment/v1/3rd/file/save?p=root1&customEditInfo=ci",
            "w.docx", EDITED, "x-weboffice-file-id", fileId)).getJSONObject("file");
        // Joined into one string so that one assertion checks all three, e.g. id/1/12 for the 12
        // bytes of "edited-bytes".
        assertEquals(fileId + "/1/" + EDITED.length, saved.getString("id") + "/" + saved.get("version") + "/" + saved.get("size"));
        assertArrayEquals(EDITED, bytes(saved.getString("download_url")));
        assertEquals(fileId, pushed("root1")[0]);
        SaveEditFileArgs args = Plugged.SAVED.get(Plugged.SAVED.size() - 1);
        // The plugged service sees the customEditInfo, the page id and the same temporary URL that
        // was pushed to the page.
        assertEquals("ci/root1/" + pushed("root1")[1], args.getCustomEditInfo() + "/" + args.getPageId() + "/" + args.getTempUrl());
        // The new-file link is built from the template, and its file info serves the template
        // bytes.
        link = WpsEditHandle.createNewFileUrlBySelf(template, "root1", "new.docx", DOCX.length);
        file = JSON.parseObject(call("GET", "/attachment/v1/3rd/file/info?_w_id=" + UrlUtil.getParam(link, "_w_id"), null, null));
        assertArrayEquals(DOCX, bytes(file.getJSONObject("file").getString("download_url")));

        // WPS 私有化编辑链接（替身服务验签后给出），文件信息凭令牌取，每次保存版本加一
        link = WpsPrivateHandle.getEditUrlForWpsPrivate(url, "root2");
        // The private link carries the file id in the path after /office/w/, which the next line
        // extracts.
        assertTrue(link.matches(HostSettings.baseUrl() + "/wpspri/office/w/\\w+\\?mode=edit&.*&isTempFile=0&p=root2"), link);
        fileId = link.replaceAll(".*/office/w/(\\w+)\\?.*", "$1");
        String info = "/attachment/v1/3rd/file/info?isPrivate=1&isPreview=0";
        // The bad token is refused with code 40003; the accepted token comes from
        // getWpsJwtToken(false).
        assertEquals(40003, JSON.parseObject(call("GET", info, null, null, "X-Weboffice-File-Id", fileId,
            "X-Wps-Weboffice-Token", "bad")).getIntValue("code"));
        file = JSON.parseObject(call("GET", info, null, null, "X-Weboffice-File-Id", fileId,
            "X-Wps-Weboffice-Token", AttachmentCommonUtils.getWpsJwtToken(false)));
        assertEquals("w.docx/write", file.getJSONObject("file").getString("name") + "/" + file.getJSONObject("user").getString("permission"));
        // The first open-platform save above answered version 1, but saves on this private file
        // answer 2, then 3.
        for (int version = 2; version <= 3; version++) {
            saved = JSON.parseObject(call("POST", "/attachment/v1/3rd/file/save?isPrivate=1&p=root2", "w.docx", EDITED,
                "X-Weboffice-File-Id", fileId)).getJSONObject("file");
            assertEquals(version, saved.getIntValue("version"));
        }
        assertArrayEquals(EDITED, bytes(pushed("root2")[1]));
        link = WpsPrivateHandle.getNewFileEditUrl(template, "root2", "new.xlsx", DOCX.length);
        // The xlsx name gives /office/s/ instead of /office/w/, and the new-file link carries
        // isTempFile=1.
        assertTrue(link.matches(".*/office/s/\\w+\\?mode=edit&.*&isTempFile=1&p=root2"), link);

        // 永中编辑地址带着下载地址与保存回调，回调保存后推给页面
        JSONObject params = JSON.parseObject(call("GET", YozoDocumentHandle.getEditUrlForYozo(url, "root3"), null, null))
            .getJSONObject("params");
        assertArrayEquals(DOCX, bytes(params.getString("filePath")));
        // The callback takes the edited file as multipart and answers the plain text ok.
        assertEquals("ok", call("POST", params.getString("callbackUrl"), "w.docx", EDITED));
        assertEquals(params.getString("fileId"), pushed("root3")[0]);
        assertArrayEquals(EDITED, bytes(pushed("root3")[1]));
        params = JSON.parseObject(call("GET", YozoDocumentHandle.getNewEditUrlForYozo(template, "root3", "new.docx", 0), null, null))
            .getJSONObject("params");
        // For a new file, filePath is the template URL with isFromYozo=1 appended, URL-encoded.
        assertEquals(template + "&isFromYozo=1", URLDecoder.decode(params.getString("filePath"), "UTF-8"));
    }

    @Test
    void editSavedThroughCallbackReachesTheBill() throws Exception {
        // 单据附件面板上文件的编辑保存后推给页面，保存单据即存下编辑后的文件
        String path = JSON.parseObject(text(upload("/attachment/upload.do?fId=bos_attachment_demobill&appId=bos", "w.docx", DOCX)))
            .getString("url");
        // Opens the demo bill, adds the uploaded file to its panel and saves, then reads the
        // attachment pk from the saved page state.
        String page = formOk("action", "open", "formId", "bos_attachment_demo").getString("pageId");
        formOk("action", "upload", "pageId", page, "key", "attachmentpanel", "urls", List.of(Map.of("name", "w.docx", "url", path, "size", DOCX.length)));
        String attPkId = formOk("action", "doOperation", "pageId", page, "operationKey", "save").getJSONObject("pages")
            .getJSONObject(page).getJSONObject("attachmentPanels").getJSONArray("attachmentpanel").getJSONObject(0).getString("attPkId");
        // The page id is passed as p, so the callback save is pushed to this page.
        String link = WpsEditHandle.createWpsEditUrl(HostSettings.baseUrl() + "/attachment/download.do?path="
            + URLEncoder.encode(path, "UTF-8"), page);
        String fileId = JSON.parseObject(call("GET", "/attachment/v1/3rd/file/info?isPreview=0&_w_id=" + UrlUtil.getParam(link, "_w_id"),
            null, null)).getJSONObject("file").getString("id");
        call("POST", "/attachment/v1/3rd/file/save?p=" + page, "w.docx", EDITED, "x-weboffice-file-id", fileId);
        String download = "/attachment/download.do?type=attachmentpanel&id=" + attPkId;
        // Until the bill is saved again, the stored attachment keeps the original bytes; the edit
        // exists only in the pushed temporary file.
        assertArrayEquals(DOCX, (byte[]) http("GET", download, null, null)[1]);
        formOk("action", "doOperation", "pageId", page, "operationKey", "save");
        assertArrayEquals(EDITED, (byte[]) http("GET", download, null, null)[1]);
    }

    @Test
    void wpsV3EditCallbacks() throws Exception {
        // 编辑用的 V3 文件 id；带页面标识 p 的回调按编辑答
        String fileId = WpsV3Handle.getWpsV3FileId(attachment(), false);
        // The V3 routes carry the file id in the path and the page id in the X-User-Query header.
        String base = "/v3/3rd/files/" + fileId;
        JSONObject perm = JSON.parseObject(call("GET", base + "/permission", null, null, "X-User-Query", "p=root4"))
            .getJSONObject("data");
        // read and update are both 1 when the request carries the page id.
        assertEquals("1/1", perm.getString("read") + "/" + perm.getString("update"));
        assertEquals("w.docx", JSON.parseObject(call("POST", base + "/upload", "w.docx", EDITED, "X-User-Query", "p=root4"))
            .getJSONObject("data").getString("name"));
        assertEquals(fileId, pushed("root4")[0]);
        assertArrayEquals(EDITED, bytes(pushed("root4")[1]));
        assertEquals("administrator", JSON.parseObject(call("GET", base + "/users?user_ids=1", null, null, "X-User-Query", "p=root4"))
            .getJSONArray("data").getJSONObject(0).getString("name"));
        // Without X-User-Query, the bare file route answers code -1.
        assertEquals(-1, JSON.parseObject(call("GET", base, null, null)).getIntValue("code"));
    }

    @Test
    void onlyOfficeSaveUsersNoOpsAndPluggedService() throws Exception {
        // OnlyOffice 保存：校验 f（key 按字节加权和），取回编辑后的文档放入临时文件缓存并推给页面
        String docUrl = JSON.parseObject(text(http("PUT", "/onlyoffice/cache/k1", "application/octet-stream", EDITED)))
            .getString("url");
        String body = "{\"status\":2,\"key\":\"k1\",\"url\":\"" + docUrl + "\"}";
        // f=1 does not match the sum computed for k1, so the callback is refused.
        assertEquals("{\"error\":check sign error}", text(http("POST", "/attachment/v1/3rd/file/onlyoffice?p=page1&f=1",
            "application/json", body.getBytes(StandardCharsets.UTF_8))));
        assertEquals("{\"error\":0}", text(http("POST", "/attachment/v1/3rd/file/onlyoffice?p=page1&f=49", // 'k'*0 + '1'*1
            "application/json", body.getBytes(StandardCharsets.UTF_8))));
        assertEquals("k1", pushed("page1")[0]);
        assertArrayEquals(EDITED, bytes(pushed("page1")[1]));
        // 配置了 JWT 密钥时，文档服务以它签名回调（请求体的 token），无此签名的回调不收
        Map<String, Object> cfg = ParameterStore.load("bos_fileserverconfig");
        cfg.put("jwtsecret", "oo-key");
        ParameterStore.save("bos_fileserverconfig", cfg);
        // Signed with the configured secret, expiring one minute from now, and added to the body
        // as token.
        String token = AttachmentCommonUtils.generateJWTByMapParameters(JSON.parseObject(body), "oo-key",
            System.currentTimeMillis() + 60000, false);
        String signed = body.replace("}", ",\"token\":\"" + token + "\"}");
        for (String[] c : new String[][] {{body, "{\"error\":check sign error}"}, {signed, "{\"error\":0}"}}) {
            assertEquals(c[1], text(http("POST", "/attachment/v1/3rd/file/onlyoffice?p=page1&f=49",
                "application/json", c[0].getBytes(StandardCharsets.UTF_8))));
        }
        // Clearing the secret turns the token check off again, as in the unsigned call that
        // succeeded earlier in this test.
        cfg.put("jwtsecret", "");
        ParameterStore.save("bos_fileserverconfig", cfg);

        assertEquals("[{\"id\":\"1\",\"name\":\"administrator\"}]", text(http("GET", "/attachment/v1/3rd/user/info?ids=1", null, null)));
        // Each of these routes answers status 200 with an empty body.
        for (String noOp : new String[] {"file/rename", "file/online", "file/version", "file/history", "file/new", "onnotify"}) {
            Object[] answer = http("GET", "/attachment/v1/3rd/" + noOp, null, null);
            assertEquals("200:", answer[0] + ":" + text(answer));
        }
        // A path that none of the routes above handle reaches Plugged.execute, which echoes the
        // URI.
        assertEquals("plugged /attachment/v1/3rd/other/op", text(http("GET", "/attachment/v1/3rd/other/op", null, null)));
    }
}
