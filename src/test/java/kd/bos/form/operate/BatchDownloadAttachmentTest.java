/*
 * Exercises batch download of attachments from the att_target list page through form requests to
 * the host that start launches. bill saves a bill and binds uploaded text files to it, and the
 * test selects such bills on the list page that start opens once. It then runs the batchdownload
 * operation, answers its prompts, and passes the resulting download command to unzip, which
 * fetches the archive and reads every entry. command picks single commands out of each answer.
 * Both tests change a parameter store and reset it only on their last line, so a failed assertion
 * leaves the change in place for later tests.
 */
package kd.bos.form.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostSettings;
import kd.bos.host.HostTestSupport;
import kd.bos.param.ParameterStore;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

/**
 * 列表勾选单据批量下载附件：确认后经临时文件链接得到 zip，可设密码，超限拒绝。
 */
class BatchDownloadAttachmentTest extends HostTestSupport {

    /**
     * Page id of the list page opened once in start; both tests select rows and run operations on
     * this same page.
     */
    static String page;

    @BeforeAll
    static void start() throws Exception {
        startHost();
        page = formOk("action", "open", "formId", "att_target_list").getString("pageId");
    }


    /**
     * Takes the first command whose cmd matches. The AssertionError carries the whole answer, so a
     * missing command fails the test with the server reply in the message.
     */
    static JSONObject command(JSONObject answer, String cmd) {
        return answer.getJSONArray("commands").stream().map(c -> (JSONObject) c)
            .filter(c -> cmd.equals(c.getString("cmd"))).findFirst().orElseThrow(() -> new AssertionError(answer));
    }

    /** 单据 no：第一个文件进附件字段，其余进附件面板 */
    static Object bill(String no, String... contents) throws Exception {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("att_target");
        bill.set("billno", no);
        // The bill is saved first so that it has a primary key for binding the attachments below.
        SaveServiceHelper.save(new DynamicObject[] {bill});
        List<Map<String, Object>> atts = new ArrayList<>();
        for (int i = 0; i < contents.length; i++) {
            String name = no + "_" + i + ".txt";
            // The upload endpoint replies with JSON whose url field is the stored file path used
            // for binding.
            String url = JSON.parseObject(text(upload("/attachment/upload.do?fId=att_target&appId=bos", name,
                contents[i].getBytes(StandardCharsets.UTF_8)))).getString("url");
            // Index 0 goes to the field and the rest go to the panel; for example, bill("B1",
            // "one", "two") puts B1_0.txt in attachmentfield and B1_1.txt in attachmentpanel.
            atts.add(Map.of("attKey", i == 0 ? "attachmentfield" : "attachmentpanel", "path", url, "name", name));
        }
        // A bill with no contents, like B3, gets nothing bound, which makes batchdownload show its
        // no-attachment confirm.
        if (!atts.isEmpty()) {
            AttachmentServiceHelper.bindingAttachment(Map.of("entityNum", "att_target", "billPkId",
                bill.getPkValue().toString(), "attachments", atts));
        }
        return bill.getPkValue();
    }

    static Map<String, String> unzip(JSONObject download, String password) throws Exception {
        File zip = Files.createTempFile("batch", ".zip").toFile();
        // The download url is absolute, so the base URL is cut off to give http a host-relative
        // path; element 1 of the http result holds the body bytes written to the temp zip.
        Files.write(zip.toPath(), (byte[]) http("GET", download.getString("url").substring(HostSettings.baseUrl().length()),
            null, null)[1]);
        Map<String, String> files = new TreeMap<>();
        // A null password opens the archive without a password; otherwise its characters are used
        // to read encrypted entries.
        try (ZipFile zf = new ZipFile(zip, password == null ? null : password.toCharArray())) {
            for (FileHeader h : zf.getFileHeaders()) {
                if (!h.isDirectory()) {
                    // Every file entry must be encrypted exactly when a password was expected, so
                    // a plain download with encrypted entries fails, and so does an encrypted
                    // download with plain entries.
                    assertEquals(password != null, h.isEncrypted());
                    files.put(h.getFileName(), new String(zf.getInputStream(h).readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        return files;
    }

    @Test
    void selectedBillsGiveOneZipPlainOrWithPassword() throws Exception {
        Object b1 = bill("B1", "one", "two");
        Object b2 = bill("B2", "three");
        Object b3 = bill("B3");
        formOk("action", "select", "pageId", page, "rows", List.of(b1, b2, b3));
        JSONObject confirm = command(formOk("action", "doOperation", "pageId", page, "operationKey", "batchdownload"), "showConfirm");
        assertEquals("以下单据的单据头无附件，是否要下载其余单据头的附件？", confirm.getString("msg"));
        assertEquals("无附件单据的单据编号如下：\r\nB3", confirm.getString("detail"));
        // Entry paths are a folder named from bill number and primary key followed by the file
        // name, such as B1_<pk>/B1_0.txt; B3 contributes nothing.
        Map<String, String> expected = Map.of("B1_" + b1 + "/B1_0.txt", "one", "B1_" + b1 + "/B1_1.txt", "two",
            "B2_" + b2 + "/B2_0.txt", "three");
        assertEquals(expected, unzip(command(formOk("action", "confirm", "pageId", page, "callBackId", "continue_download",
            "result", "Yes"), "download"), null));

        // With this custom parameter on, the same confirm opens a child form for the password
        // (showForm) instead of replying with a download.
        ParameterStore.save(ParameterStore.CUSTOM, Map.of("ATTACHMENT_DOWNLOAD_ENCRYPT", "true"));
        formOk("action", "doOperation", "pageId", page, "operationKey", "batchdownload");
        String child = command(formOk("action", "confirm", "pageId", page, "callBackId", "continue_download",
            "result", "Yes"), "showForm").getString("childPageId");
        formOk("action", "setValue", "pageId", child, "key", "setpw", "value", "ab12!");
        formOk("action", "setValue", "pageId", child, "key", "confirmpw", "value", "ab12!");
        assertEquals(expected, unzip(command(formOk("action", "click", "pageId", child, "key", "btnok"), "download"), "ab12!"));
        // Resets the custom parameters to an empty map so later tests get plain downloads again.
        ParameterStore.save(ParameterStore.CUSTOM, Map.of());
    }

    @Test
    void moreThanTheSizeLimitIsRefused() throws Exception {
        Map<String, Object> pub = ParameterStore.load(ParameterStore.PUBLIC);
        // The limit is 1, and the message below reads it as 1MB.
        pub.put("maxdownloadsize", "1");
        ParameterStore.save(ParameterStore.PUBLIC, pub);
        // 2*1024*1024+1 bytes is just over 2 MiB, which the refusal message reports as 2MB against
        // the 1MB limit.
        Object big = bill("BIG", "x".repeat(2 * 1024 * 1024 + 1));
        formOk("action", "select", "pageId", page, "rows", List.of(big));
        assertEquals("选择下载的文件大小为2MB，超出单次文件下载最大值1MB，下载失败，建议您分批下载，或前往公共设置-系统参数-附件图片参数-附件下载限制-附件批量下载大小限制修改设置值。",
            command(formOk("action", "doOperation", "pageId", page, "operationKey", "batchdownload"), "showTipNotification")
                .getString("msg"));
        // Only the added key is removed before saving, so the other public settings loaded above
        // are written back unchanged.
        pub.remove("maxdownloadsize");
        ParameterStore.save(ParameterStore.PUBLIC, pub);
    }
}
