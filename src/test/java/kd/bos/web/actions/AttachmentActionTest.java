package kd.bos.web.actions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostSettings;
import kd.bos.host.HostTestSupport;
import kd.bos.param.ParameterStore;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.svc.util.PermissionParam;
import kd.bos.util.EncryptUtils;
import kd.bos.web.actions.utils.FileReqLimitUtil;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

/**
 * 浏览器经 /attachment/*.do 上传、下载、打包下载、删除附件。
 */
class AttachmentActionTest extends HostTestSupport {

    static final byte[] HELLO = "hello attachment".getBytes(StandardCharsets.UTF_8);
    /**
     * Short binary content that differs from HELLO, so each entry of the zip in the downloadAll
     * test can be told apart.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0x0D};

    @BeforeAll
    static void start() throws Exception {
        // Makes exe a forbidden type for every test, so that tool.exe is refused below.
        ParameterStore.save(ParameterStore.PUBLIC, Collections.singletonMap("forbidfiletype", "exe"));
        startHost();
    }

    static JSONObject json(Object[] answer) {
        return JSON.parseObject(text(answer));
    }

    /**
     * Uploads to att_target, fails unless the status is success, and returns the stored path.
     */
    static String uploaded(String fileName, byte[] content) throws Exception {
        JSONObject answer = json(upload("/attachment/upload.do?fId=att_target&appId=bos", fileName, content));
        assertEquals("success", answer.getString("status"), answer.toJSONString());
        return answer.getString("url");
    }

    static Object[] get(String path) throws Exception {
        return http("GET", path, null, null);
    }

    /** 写到内存的应答（代码直接调用时用） */
    static HttpServletResponse memoryResponse(ByteArrayOutputStream out) {
        // Copies each written byte into out; isReady is always true and the write listener is
        // ignored.
        ServletOutputStream stream = new ServletOutputStream() {
            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener listener) {
            }

            public void write(int b) {
                out.write(b);
            }
        };
        // The proxy answers getOutputStream with the stream and every other call with null. A
        // method with a primitive return type would therefore throw, so code under test may use
        // only the output stream and calls whose null result it tolerates.
        return (HttpServletResponse) Proxy.newProxyInstance(AttachmentActionTest.class.getClassLoader(),
            new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> "getOutputStream".equals(m.getName()) ? stream : null);
    }

    /**
     * URL-encodes s as UTF-8 for query parameters.
     */
    static String q(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** 操作日志列表的行 */
    static JSONArray opLogRows() throws Exception {
        // Opens the oplog list form and returns the rows of its first command; tests compare
        // counts or text before and after a download.
        return form("action", "open", "formId", "bos_attachment_oplog_list").getJSONArray("commands").getJSONObject(0).getJSONArray("rows");
    }

    @Test
    void upload2FromCodeStoresTheFile() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The file name, the stream and the in-memory response go in, with null as the second
        // argument, and the JSON answer lands in out.
        new AttachmentAction().upload2("memo.txt", null, new ByteArrayInputStream(HELLO), memoryResponse(out));
        JSONObject answer = JSON.parseObject(out.toString(StandardCharsets.UTF_8));
        assertEquals("success", answer.getString("status"), answer.toJSONString());
        assertArrayEquals(HELLO, (byte[]) get("/attachment/download.do?fId=att_target&path=" + q(answer.getString("url")))[1]);
    }

    @Test
    void uploadChecksNameAndTypeThenDownloadAndRemove() throws Exception {
        String txt = uploaded("hello.txt", HELLO);
        uploaded("pic.png", PNG);
        // A name without an extension is refused with this description, and tool.exe is refused
        // because start forbids exe.
        assertEquals("noext文件无后缀名，不支持上传。",
            json(upload("/attachment/upload.do?fId=att_target", "noext", HELLO)).getString("description"));
        assertEquals("error", json(upload("/attachment/upload.do?fId=att_target", "tool.exe", HELLO)).getString("status"));

        assertArrayEquals(HELLO, (byte[]) get("/attachment/download.do?fId=att_target&path=" + q(txt))[1]);
        // A path with no stored file answers plain text, not JSON.
        assertEquals("附件不存在！", text(get("/attachment/download.do?fId=att_target&path=/tenant1/none.txt")));

        // A bd_attachment record lets the file be downloaded by type and id, and that download
        // adds exactly one oplog row.
        DynamicObject att = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        att.set("name", "hello.txt");
        att.set("url", txt);
        SaveServiceHelper.save(new DynamicObject[] {att});
        int logged = opLogRows().size();
        assertArrayEquals(HELLO, (byte[]) get("/attachment/download.do?fId=att_target&type=attachmentfield&id="
            + att.getPkValue())[1]);
        assertEquals(logged + 1, opLogRows().size());

        // After removal, the same path answers the not-found text.
        assertEquals("success", json(get("/attachment/remove.do?fId=att_target&path=" + q(txt))).getString("status"));
        assertEquals("附件不存在！", text(get("/attachment/download.do?fId=att_target&path=" + q(txt))));
        assertEquals("success", json(get("/attachment/removeExcelPreview.do?id=x1")).getString("status"));
    }

    @Test
    void downloadWithPasswordGivesZipThatOpensWithIt() throws Exception {
        String txt = uploaded("secret.txt", HELLO);
        // The password travels encrypted; the zip opens with the plain pw123, as the check below
        // shows.
        String password = q(EncryptUtils.encrypt("", "pw123"));
        Object[] answer = get("/attachment/download.do?fId=att_target&billNo=BN-42&path=" + q(txt) + "&password=" + password);
        File zip = Files.createTempFile("secret", ".zip").toFile();
        Files.write(zip.toPath(), (byte[]) answer[1]);
        try (ZipFile zf = new ZipFile(zip, "pw123".toCharArray())) {
            assertTrue(zf.getFileHeader("secret.txt").isEncrypted());
            assertArrayEquals(HELLO, zf.getInputStream(zf.getFileHeader("secret.txt")).readAllBytes());
        }
        String rows = opLogRows().toJSONString();
        // The oplog row records the file name and the billNo passed in the query.
        assertTrue(rows.contains("\"filename\":\"secret.txt\"") && rows.contains("\"billno\":\"BN-42\""), rows);
    }

    @Test
    void temporaryUploadAndDownloadAllAsOneZip() throws Exception {
        JSONObject temp = json(upload("/attachment/uploadFile.do?fId=att_target&appId=bos", "t.txt", HELLO));
        assertEquals(HELLO.length, temp.getIntValue("size"));
        String tempUrl = temp.getString("url");
        // The temporary upload answers a full URL, so the base is cut off for the path helper.
        assertArrayEquals(HELLO, (byte[]) get(tempUrl.substring(HostSettings.baseUrl().length()))[1]);
        // 移动端：按 downloadUrl（改为 https）取回文件，存为新的临时文件
        JSONArray mobile = new JSONArray();
        mobile.add(new JSONObject(Map.of("downloadUrl", tempUrl, "fileName", "m.txt", "fileExt", "txt")));
        // The mobile upload sends its file list as the files query parameter and answers new
        // downloadUrls.
        JSONObject fetched = json(http("POST", "/attachment/uploadFile.do?type=mobile&fId=att_target&files="
            + q(mobile.toJSONString()), null, null)).getJSONArray("files").getJSONObject(0);
        assertArrayEquals(HELLO, (byte[]) get(fetched.getString("downloadUrl").substring(HostSettings.baseUrl().length()))[1]);

        String txt = uploaded("a.txt", HELLO);
        JSONArray files = new JSONArray();
        files.add(new JSONObject(Map.of("url", HostSettings.baseUrl() + "/attachment/download.do?path=" + q(txt), "name", "a.txt")));
        files.add(new JSONObject(Map.of("url", tempUrl, "name", "t.txt")));
        // 同名的两个文件都进压缩包
        files.add(new JSONObject(Map.of("url", HostSettings.baseUrl() + "/attachment/download.do?path=" + q(uploaded("a.txt", PNG)), "name", "a.txt")));
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(HostSettings.baseUrl()
            + "/attachment/downloadAll.do?fId=att_target&fileInfo=" + q(files.toJSONString())).openConnection();
        // Content-Disposition uses filename* with the UTF-8 encoded form caption and the current
        // date, so the check depends on the local date when the request runs.
        assertEquals("attachment;filename*=UTF-8''" + q("附件绑定目标单_" + LocalDate.now() + ".zip"),
            c.getHeaderField("Content-Disposition"));
        File zip = Files.createTempFile("all", ".zip").toFile();
        Files.write(zip.toPath(), c.getInputStream().readAllBytes());
        try (ZipFile zf = new ZipFile(zip)) {
            assertEquals(3, zf.getFileHeaders().size());
            assertArrayEquals(HELLO, zf.getInputStream(zf.getFileHeader("t.txt")).readAllBytes());
            assertArrayEquals(HELLO, zf.getInputStream(zf.getFileHeader("a.txt")).readAllBytes());
            // The second a.txt is stored as a(1).txt; it keeps the requested extension although it
            // holds the PNG sample bytes.
            assertArrayEquals(PNG, zf.getInputStream(zf.getFileHeader("a(1).txt")).readAllBytes());
        }
    }

    @Test
    void mobileUploadFetchesOnlyFromTheAllowedHost() throws Exception {
        Map<String, Object> pub = ParameterStore.load(ParameterStore.PUBLIC);
        // With checkuploadurl on, mobile fetches are checked against the yzjurl saved next for
        // that app key.
        pub.put("checkuploadurl", true);
        ParameterStore.save(ParameterStore.PUBLIC, pub);
        ParameterStore.save(ParameterStore.appKey("83bfebc8000037ac"), Collections.singletonMap("yzjurl", "https://127.0.0.1"));
        String tempUrl = json(upload("/attachment/uploadFile.do?fId=att_target&appId=bos", "t.txt", HELLO)).getString("url");
        for (String host : new String[] {"127.0.0.1", "127.0.0.10"}) {
            JSONArray mobile = new JSONArray();
            mobile.add(new JSONObject(Map.of("downloadUrl", tempUrl.replace("127.0.0.1", host), "fileName", "m.txt", "fileExt", "txt")));
            JSONObject answer = json(http("POST", "/attachment/uploadFile.do?type=mobile&fId=att_target&files=" + q(mobile.toJSONString()), null, null));
            assertEquals(host.equals("127.0.0.1") ? null : "附件上传域名校验不通过，系统不允许上传。", answer.getString("description"), host);
        }
        pub.put("checkuploadurl", false);
        ParameterStore.save(ParameterStore.PUBLIC, pub);
    }

    @Test
    void oneTimeLinkWorksOnceAndRefusalsAnswerAsCoded() throws Exception {
        String txt = uploaded("once.txt", HELLO);
        // The last argument names the permission item that host.deny refuses below.
        DisposableUrlParam param = new DisposableUrlParam(txt, "att_target", null, "2NJ5XVVCMBCL");
        String link = AttachmentServiceHelper.genCustomAttachUrl(param).substring(HostSettings.baseUrl().length());
        assertArrayEquals(HELLO, (byte[]) get(link)[1]);
        // The second use of the same one-time link is refused.
        assertEquals("文件下载链接失效！", json(get(link)).getString("description"));
        assertEquals("无访问权限!", json(get("/attachment/download.do?fId=att_target&path=/")).getString("description"));
        // %252F decodes twice to / and is refused, just like a bare /.
        assertEquals("无访问权限!", json(get("/attachment/download.do?fId=att_target&path=%252F")).getString("description"));

        System.setProperty("host.deny", "2NJ5XVVCMBCL");
        // With that item denied, the answer is a text page that mentions download, not the file
        // bytes.
        assertTrue(text(get("/attachment/download.do?fId=att_target&path=" + q(txt))).contains("下载"));
        System.clearProperty("host.deny");
    }

    @Test
    void logAndReportFilesDownloadThroughTheirHandlers() throws Exception {
        String txt = uploaded("export.xlsx", HELLO);
        DynamicObject export = BusinessDataServiceHelper.newDynamicObject("bos_exportlog");
        export.set("creator", 1L);
        export.set("downloadurl", HostSettings.baseUrl() + "/attachment/download.do?path=" + txt);
        DynamicObject imp = BusinessDataServiceHelper.newDynamicObject("bos_importlog");
        imp.set("creator", 1L);
        imp.set("data", "{\"info\":{\"1\":{\"srcFile\":\"" + txt + "\",\"errFile\":\"x?path=/none\"}}}");
        SaveServiceHelper.save(new DynamicObject[] {export, imp});
        // attachId is Base64 of pk@entity. For the import log it adds the data.info key to serve,
        // here srcFile.
        String exportId = q(Base64.getEncoder().encodeToString((export.getPkValue() + "@bos_exportlog").getBytes()));
        String importId = q(Base64.getEncoder().encodeToString((imp.getPkValue() + "@bos_importlog@srcFile").getBytes()));
        assertArrayEquals(HELLO, (byte[]) get("/attachment/download.do?attachId=" + exportId)[1]);
        assertArrayEquals(HELLO, (byte[]) get("/attachment/download.do?attachId=" + importId)[1]);
        // The cached parameter rep1 lets attachId=rep1 with an explicit path download under the
        // report_export log entity.
        PermissionParam.putPermissionParam("rep1", new HashMap<>(Map.of("logEntityNum", "report_export")), 60);
        assertArrayEquals(HELLO, (byte[]) get("/attachment/download.do?attachId=rep1&path=" + q(txt))[1]);
        // 打印服务记下的打印文件链接数据
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true)).put("prt1",
            JSON.toJSONString(Map.of("path", txt, "userId", "1", "formId", "att_target", "logEntityNum", "print_attach")), 60);
        // prt1 has no checkPermission flag, while prt2 sets it to true.
        assertArrayEquals(HELLO, (byte[]) get("/attachment/download.do?attachId=prt1")[1]);
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true)).put("prt2",
            JSON.toJSONString(Map.of("path", txt, "userId", "1", "formId", "att_target", "logEntityNum", "print_attach", "checkPermission", "true")), 60);
        // As user 2, the export log and both print entries created for user 1 are refused. The
        // export refusal ends with a half-width exclamation mark, the print refusals with a
        // full-width one.
        System.setProperty("host.user", "2");
        assertEquals("无访问权限!", json(get("/attachment/download.do?attachId=" + exportId)).getString("description"));
        assertEquals("无访问权限！", json(get("/attachment/download.do?attachId=prt1")).getString("description"));
        assertEquals("无访问权限！", json(get("/attachment/download.do?attachId=prt2")).getString("description"));
        System.clearProperty("host.user");
    }

    @Test
    void uploadAndDownloadRateLimitsAnswerWithLimitText() throws Exception {
        Map<String, Object> pub = ParameterStore.load(ParameterStore.PUBLIC);
        // Limits of one upload and one download per minute. The upload made through uploaded uses
        // up the upload quota, so the next upload is refused.
        pub.put("uploadlimitcontent", "{\"minutelimit\":\"1\"}");
        pub.put("uploadlimit", "1");
        pub.put("downloadlimitcontent", "{\"minutelimit\":\"1\"}");
        pub.put("downloadlimit", "1");
        ParameterStore.save(ParameterStore.PUBLIC, pub);
        String txt = uploaded("limited.txt", HELLO);
        assertEquals("上传次数超过限制1，请稍后再试或修改公共设置-系统参数-附件图片参数-附件上传限制-附件上传次数限制的设置值。",
            json(upload("/attachment/upload.do?fId=att_target", "again.txt", HELLO)).getString("description"));
        assertArrayEquals(HELLO, (byte[]) get("/attachment/download.do?fId=att_target&path=" + q(txt))[1]);
        // The second download exceeds the limit and gets a text page instead of the file.
        String limited = text(get("/attachment/download.do?fId=att_target&path=" + q(txt)));
        assertTrue(limited.contains("下载次数超过限制1"), limited);
        // Emptying the limit contents lifts both limits for the tests that run after this one.
        pub.put("uploadlimitcontent", "");
        pub.put("downloadlimitcontent", "");
        ParameterStore.save(ParameterStore.PUBLIC, pub);
    }

    @Test
    void passwordDownloadZipHoldsOnlyItsFileAndFailureIsNoSuccess() throws Exception {
        // 临时目录里留有同名压缩包（早先的下载留下的）
        File leftover = new File(System.getProperty("java.io.tmpdir"), "leftover.zip");
        ZipParameters entry = new ZipParameters();
        entry.setFileNameInZip("old.txt");
        try (ZipFile old = new ZipFile(leftover)) {
            old.addStream(new ByteArrayInputStream(HELLO), entry);
        }
        String txt = uploaded("leftover.txt", HELLO);
        Object[] answer = get("/attachment/download.do?fId=att_target&path=" + q(txt) + "&password=" + q(EncryptUtils.encrypt("", "pw")));
        File zip = Files.createTempFile("leftover", ".zip").toFile();
        Files.write(zip.toPath(), (byte[]) answer[1]);
        try (ZipFile zf = new ZipFile(zip, "pw".toCharArray())) {
            // The password zip holds only the downloaded file, not the old.txt entry of the
            // leftover archive.
            assertEquals(1, zf.getFileHeaders().size());
        }
        Files.deleteIfExists(leftover.toPath());
        // 密码未按约定加密：加密压缩失败，不以空文件成功应答
        assertEquals(500, get("/attachment/download.do?fId=att_target&path=" + q(txt) + "&password=pw")[0]);
    }

    @Test
    void sizeLimitPerMinuteCountsConcurrentUploads() throws Exception {
        // The limit is counted per minute, so past second 50 the test waits, e.g. from second 55
        // to second 5 of the next minute, to keep all 400 calls within one minute.
        if (LocalTime.now().getSecond() > 50) {
            Thread.sleep(10_000);
        }
        int threads = 8;
        int calls = 50;
        AtomicInteger refused = new AtomicInteger();
        HttpServletResponse response = memoryResponse(new ByteArrayOutputStream());
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        List<Future<?>> done = new ArrayList<>();
        for (int t = 0; t < threads; t++) {
            done.add(pool.submit(() -> {
                for (int i = 0; i < calls; i++) {
                    // Each call adds 1 to sizeTest against a limit of threads * calls - 1 = 399,
                    // so exactly one of the 400 calls is refused when the count is kept
                    // atomically.
                    if (!FileReqLimitUtil.checkTotalFileSize(response, "sizeTest", 1, threads * calls - 1, "", true)) {
                        refused.incrementAndGet();
                    }
                }
                return null;
            }));
        }
        // get rethrows any failure raised in a worker.
        for (Future<?> f : done) {
            f.get();
        }
        pool.shutdown();
        assertEquals(1, refused.get());
    }

    @Test
    void crossTenantRequestIsForwardedAndReleased() throws Exception {
        // The nonce entry makes requests carrying ctsynonce=nonce1 take the forwarding path.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ctsynonce", new DistributeCacheHAPolicy(true, true))
            .put("nonce1", "tenant1,1001", 600);
        // Open file handles are counted before and after ten forwarded requests; fewer than ten
        // new handles means the forwarded connections were released.
        long before = openFiles();
        for (int i = 0; i < 10; i++) {
            assertEquals("{\"status\":\"success\"}", text(get("/tempfile/remove.do?ctsynonce=nonce1")));
        }
        Thread.sleep(500);
        long after = openFiles();
        assertTrue(after < before + 10, before + " -> " + after);
        // 目标应答没有内容类型（空应答）时照样转回
        System.setProperty("host.ctsy.url", HostSettings.baseUrl() + "/print/testConfig.do?to=");
        try {
            // host.ctsy.url points forwarding at a route whose answer has no content, so the reply
            // is status 200 with zero bytes.
            Object[] answer = get("/attachment/download.do?ctsynonce=nonce1");
            assertEquals(200, answer[0]);
            assertEquals(0, ((byte[]) answer[1]).length);
        } finally {
            System.clearProperty("host.ctsy.url");
        }
    }
}
