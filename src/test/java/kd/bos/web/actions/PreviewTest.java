/*
 * Exercises the attachment preview endpoint against a host that is started once for the class. It
 * switches the stored file-server configuration between preview routes and checks what each route
 * answers. Helpers upload a file to get its stored url, send GETs through the inherited http
 * helper and parse the JSON answer. config merges key and value pairs into the saved
 * configuration, so a setting stays in place until a later call overwrites it. The first test
 * covers inline streaming, unsupported types and the spreadsheet JSON switch; the second follows
 * each outside-server route from the preview answer back to the downloaded bytes, checking
 * signatures with hmac.
 */
package kd.bos.web.actions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.UrlUtil;
import kd.bos.host.HostSettings;
import kd.bos.host.HostTestSupport;
import kd.bos.param.ParameterStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * /attachment/preview.do 按文件服务器配置的预览方式走各条路线。
 */
class PreviewTest extends HostTestSupport {

    /**
     * Fixed body used as a .docx file; tests compare downloaded bytes and the reported size
     * against it.
     */
    static final byte[] DOCX = "docx-bytes".getBytes(StandardCharsets.UTF_8);

    @BeforeAll
    static void start() throws Exception {
        // Both tests share this one host and its stored parameters.
        startHost();
    }

    /** 改文件服务器配置页的参数（在种子值上） */
    static void config(String... kv) {
        // Arguments are read as alternating key and value, so config("a", "1", "b", "2") puts a=1
        // and b=2 over the loaded map; keys not named keep their saved values, and an odd count
        // throws on the last index.
        Map<String, Object> cfg = ParameterStore.load("bos_fileserverconfig");
        for (int i = 0; i < kv.length; i += 2) {
            cfg.put(kv[i], kv[i + 1]);
        }
        ParameterStore.save("bos_fileserverconfig", cfg);
    }

    /**
     * Uploads through the attachment upload action bound to form att_target and returns the url
     * field of its JSON answer, which later steps pass as the preview path.
     */
    static String uploaded(String name, byte[] content) throws Exception {
        return JSON.parseObject(text(upload("/attachment/upload.do?fId=att_target&appId=bos", name, content))).getString("url");
    }

    static Object[] get(String pathOrUrl) throws Exception {
        // Accepts a host-relative path or an absolute url from an answer; stripping the base url
        // sends both through the same http helper, whose element 1 the tests read as body bytes.
        return http("GET", pathOrUrl.replace(HostSettings.baseUrl(), ""), null, null);
    }

    static JSONObject preview(String path) throws Exception {
        // Defaults to att_target, the form that the upload helper attaches files to.
        return preview(path, "att_target");
    }

    static JSONObject preview(String path, String formId) throws Exception {
        // The path is URL-encoded because stored paths hold slashes and can hold characters such
        // as & or space that would otherwise split the query.
        return JSON.parseObject(text(get("/attachment/preview.do?fId=" + formId + "&path=" + URLEncoder.encode(path, "UTF-8"))));
    }

    static String hmac(String alg, String key, String data, Base64.Encoder enc) throws Exception {
        // Computes a keyed MAC over the UTF-8 data and encodes it with the caller's Base64
        // encoder, so one helper checks both the URL-safe unpadded JWT signature and the standard
        // Base64 link signature.
        Mac mac = Mac.getInstance(alg);
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), alg));
        return enc.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void fileServiceStreamsInlineOrGivesSpreadJsJson() throws Exception {
        // Route 0 serves the stored bytes directly for types it can show inline.
        config("previewbuttongroup", "0");
        // A one-page PDF built with PDFBox, so the served content is a real document.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0x0D};
        // Each row holds the name, the content and the content type the response must carry; the
        // text row expects an explicit UTF-8 charset.
        Object[][] files = {{"a.txt", "你好".getBytes(StandardCharsets.UTF_8), "text/plain;charset=utf-8"},
            {"p.png", png, "image/png"}, {"d.pdf", pdf.toByteArray(), "application/pdf"}};
        for (Object[] f : files) {
            // The connection is opened directly instead of through get, because the test reads
            // headers as well as the body.
            HttpURLConnection c = (HttpURLConnection) new URL(HostSettings.baseUrl() + "/attachment/preview.do?path="
                + URLEncoder.encode(uploaded((String) f[0], (byte[]) f[1]), "UTF-8")).openConnection();
            assertEquals(f[2], c.getContentType());
            assertEquals("inline;filename=\"" + f[0] + "\"", c.getHeaderField("Content-Disposition"));
            // The body must match the uploaded bytes exactly.
            assertArrayEquals((byte[]) f[1], c.getInputStream().readAllBytes());
        }
        // Stored straight through the file service, skipping the upload action, under a path with
        // no extension; the error then names the whole file name instead of an extension.
        String noExt = FileServiceFactory.getAttachmentFileService()
            .upload(new FileItem("noext", "/tenant1/x/noext", new ByteArrayInputStream(DOCX)));
        assertEquals("文件类型不支持预览：noext", preview(noExt).getString("description"));

        // 自定义参数 SPREAD_JS_PREVIEW 打开时 xlsx 答 SpreadJS JSON
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Row row = wb.createSheet("S1").createRow(0);
            row.createCell(0).setCellValue("名称");
            row.createCell(1).setCellValue(42.5);
            wb.write(xlsx);
        }
        String sheet = uploaded("t.xlsx", xlsx.toByteArray());
        // Without the custom parameter, an xlsx file is refused like any unsupported type.
        assertEquals("文件类型不支持预览：.xlsx", preview(sheet).getString("description"));
        // The custom parameter is cleared before the assertions run, so a failing assertion cannot
        // leave it set for later requests.
        ParameterStore.save(ParameterStore.CUSTOM, Collections.singletonMap("SPREAD_JS_PREVIEW", "true"));
        // Path into the answer: sheet S1, then row 0 of its data table, with cells keyed by column
        // index; the string and the 42.5 written above come back as the values.
        JSONObject cells = preview(sheet).getJSONObject("data").getJSONObject("sheets").getJSONObject("S1")
            .getJSONObject("data").getJSONObject("dataTable").getJSONObject("0");
        ParameterStore.save(ParameterStore.CUSTOM, Collections.emptyMap());
        assertEquals("名称", cells.getJSONObject("0").getString("value"));
        assertEquals(42.5, cells.getJSONObject("1").getDoubleValue("value"));

        // YZJ / 自定义预览交给文件服务的 previewWPS，自定义的可预览类型放行到转换
        config("previewbuttongroup", "1", "custompreviewext", "docx");
        // The whole body is compared, so the error answer carries exactly the description and
        // status fields.
        assertEquals("{\"description\":\"文件类型不支持预览：.docx\",\"status\":\"error\"}",
            text(get("/attachment/preview.do?path=" + URLEncoder.encode(uploaded("w.docx", DOCX), "UTF-8"))));
        // Route 5 returns text content as it is: the body equals the uploaded UTF-8 text.
        config("previewbuttongroup", "5");
        assertEquals("你好", text(get("/attachment/preview.do?path="
            + URLEncoder.encode(uploaded("c.txt", "你好".getBytes(StandardCharsets.UTF_8)), "UTF-8"))));
    }

    @Test
    void outsideServersGetLinksToTheFile() throws Exception {
        // One stored docx is reused by every route below.
        String docx = uploaded("w.docx", DOCX);

        // OnlyOffice 的 JWT 以配置的密钥签名，载荷即前端给的参数
        config("previewbuttongroup", "3", "jwtsecret", "oo-secret");
        String token = JSON.parseObject(text(get("/attachment/preview.do?path=" + URLEncoder.encode(docx, "UTF-8")
            + "&onlyOfficeData=" + URLEncoder.encode("{\"document\":{\"key\":\"k1\"}}", "UTF-8")))).getString("token");
        // A JWT has three dot-separated parts; the third must equal HMAC-SHA256 of header.payload
        // under the configured secret, in URL-safe Base64 without padding.
        String[] jwt = token.split("\\.");
        assertEquals(jwt[2], hmac("HmacSHA256", "oo-secret", jwt[0] + "." + jwt[1], Base64.getUrlEncoder().withoutPadding()));
        assertEquals("k1", JSON.parseObject(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8))
            .getJSONObject("document").getString("key"));

        // WPS 开放平台 v1，签名后的链接；WPS 按 _w_id 取回的文件信息可下载到该文件
        config("previewbuttongroup", "2", "wpsappid1", "app1", "wpsappsecret1", "sec1");
        // Route 2 answers a link whose query carries the file id and a signature.
        String link = preview(docx).getString("url");
        String wId = UrlUtil.getParam(link, "_w_id");
        assertTrue(link.startsWith("https://wwo.wps.cn/office/w/"), link);
        // The signed string joins name=value pairs with no separator in the order appid, id,
        // secretkey, for example _w_appid=app1_w_id=<id>_w_secretkey=sec1. It is signed with
        // HMAC-SHA1 in standard Base64, and the link carries it URL-encoded.
        assertEquals(hmac("HmacSHA1", "sec1", "_w_appid=app1_w_id=" + wId + "_w_secretkey=sec1", Base64.getEncoder()),
            URLDecoder.decode(UrlUtil.getParam(link, "_w_signature"), "UTF-8"));
        // This is the file-info callback an outside server calls with the id; with isPreview=1 the
        // user gets read permission.
        JSONObject info = JSON.parseObject(text(get("/attachment/v1/3rd/file/info?isPreview=1&_w_id=" + wId)));
        assertEquals("read", info.getJSONObject("user").getString("permission"));
        assertEquals(DOCX.length, info.getJSONObject("file").getIntValue("size"));
        // download_url is absolute, so get strips the base url before requesting it.
        assertArrayEquals(DOCX, (byte[]) get(info.getJSONObject("file").getString("download_url"))[1]);
        // 未保存的临时上传：文件信息取自临时文件缓存
        String temp = JSON.parseObject(text(upload("/attachment/uploadFile.do?fId=att_target&appId=bos", "t.docx", DOCX))).getString("url");
        // With isFromCache=true the path is looked up as a temporary upload, and the file info
        // then reports the name given at upload.
        link = JSON.parseObject(text(get("/attachment/preview.do?isFromCache=true&path=" + URLEncoder.encode(temp, "UTF-8")))).getString("url");
        info = JSON.parseObject(text(get("/attachment/v1/3rd/file/info?isPreview=1&_w_id=" + UrlUtil.getParam(link, "_w_id"))));
        assertEquals("t.docx", info.getJSONObject("file").getString("name"));
        assertArrayEquals(DOCX, (byte[]) get(info.getJSONObject("file").getString("download_url"))[1]);

        // WPS V3 只答文件 id，文件信息、下载地址、权限、水印由 V3 回调取
        DynamicObject mark = BusinessDataServiceHelper.newDynamicObject("bos_watermark");
        // A watermark record for form wm_form with preview watermarking on; preview is then called
        // with that form id so the watermark callback finds it.
        mark.set("formid", "wm_form");
        mark.set("text", "内部资料");
        mark.set("addpreviewwatermark", true);
        SaveServiceHelper.save(new DynamicObject[] {mark});
        // Setting a v3 server address switches the route to the v3 flow, here pointed at this same
        // host.
        config("wpsv3serveraddress", HostSettings.baseUrl());
        String fileId = preview(docx, "wm_form").getString("fileId");
        assertEquals("w.docx", JSON.parseObject(text(get("/v3/3rd/files/" + fileId))).getJSONObject("data").getString("name"));
        String url = JSON.parseObject(text(get("/v3/3rd/files/" + fileId + "/download"))).getJSONObject("data").getString("url");
        assertArrayEquals(DOCX, (byte[]) get(url)[1]);
        JSONObject perm = JSON.parseObject(text(get("/v3/3rd/files/" + fileId + "/permission"))).getJSONObject("data");
        // Joining read and update as 1/0 lets one assertion cover both values.
        assertEquals("1/0", perm.getString("read") + "/" + perm.getString("update"));
        assertEquals("内部资料", JSON.parseObject(text(get("/v3/3rd/files/" + fileId + "/watermark")))
            .getJSONObject("data").getString("value"));

        // WPS 私有化，答出替身服务按该文件 id 给的预览页地址
        config("wpsv3serveraddress", "", "previewparsingbuttongroup", "2");
        // With the v3 address cleared and previewparsingbuttongroup set to 2, the link must point
        // under the base url's /wpspri path with preview mode and type w.
        link = preview(docx).getString("url");
        assertTrue(link.matches(HostSettings.baseUrl() + "/wpspri/office/w/\\w+\\?mode=preview&type=w&.*"), link);

        // 永中，预览页地址带着本系统该文件的下载地址
        config("previewbuttongroup", "4");
        // The page url is fetched through this host, and its params.fileUrl must download the same
        // bytes.
        JSONObject page = JSON.parseObject(text(get(preview(docx).getString("url"))));
        assertArrayEquals(DOCX, (byte[]) get(page.getJSONObject("params").getString("fileUrl"))[1]);
        // 永中答出错误码（如不支持的转换）时不当作预览地址，回到缺省预览
        HttpServer yozo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        yozo.createContext("/", x -> {
            byte[] answer = "{\"errorcode\":2,\"message\":\"转换失败\"}".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, answer.length);
            x.getResponseBody().write(answer);
            x.close();
        });
        yozo.start();
        // The previous intranet address is kept so it can be put back after the request.
        String fcs = (String) ParameterStore.load("bos_fileserverconfig").get("tomcatintranetaddress1");
        config("tomcatintranetaddress1", "http://127.0.0.1:" + yozo.getAddress().getPort());
        // The answer has HTTP 200, but its errorcode makes preview fall back and report the
        // unsupported-type error.
        assertEquals("文件类型不支持预览：.docx", preview(docx).getString("description"));
        config("tomcatintranetaddress1", fcs);
        yozo.stop(0);

        // 缺省预览下的 KKFileView：url 参数是 Base64 的下载地址
        config("previewbuttongroup", "0", "defaultpreviewtypenew", "1");
        // Route 0 with defaultpreviewtypenew set to 1 answers a link whose url parameter is
        // URL-encoded Base64 of a download address; decoding undoes the two layers in reverse
        // order.
        link = preview(docx).getString("url");
        String fileUrl = new String(Base64.getDecoder().decode(URLDecoder.decode(UrlUtil.getParam(link, "url"), "UTF-8")),
            StandardCharsets.UTF_8);
        // The decoded address ends with the source and full file name parameters and downloads the
        // stored bytes.
        assertTrue(fileUrl.endsWith("&source=preview&fullfilename=w.docx"), fileUrl);
        assertArrayEquals(DOCX, (byte[]) get(fileUrl)[1]);
        // 文件名里的 &、#、空格编码后带上，KKFileView 取到整个文件名和文件
        link = preview(uploaded("a&b #1.docx", DOCX)).getString("url");
        // For a name like a&b #1.docx, the fullfilename value must be percent-encoded, or & would
        // start a new parameter and # a fragment; decoding gives back the whole name.
        fileUrl = new String(Base64.getDecoder().decode(URLDecoder.decode(UrlUtil.getParam(link, "url"), "UTF-8")),
            StandardCharsets.UTF_8);
        assertEquals("a&b #1.docx", URLDecoder.decode(UrlUtil.getParam(fileUrl, "fullfilename"), "UTF-8"));
        assertArrayEquals(DOCX, (byte[]) get(fileUrl)[1]);
        // Reset so that later previews use the default type again.
        config("defaultpreviewtypenew", "0");
    }
}
