/*
 * Runs the demo and test attachment plugins through /form.do on a started host, and the custom
 * preview service through /attachment/preview.do. start sets the preview class property before the
 * host starts. The tests then save bills, open forms for them with openBill, send actions with the
 * helpers imported from FormPluginsTest, and read panels, tips and stored data back. uploaded
 * gives persisted file paths, bill gives a saved demo bill with one empty entry row, and panel and
 * tips read answers. Some tests change bos_fileserverconfig and bos_filesecurityparam without
 * restoring them, and one test swaps System.out for a while.
 */
package kd.bos.form.plugin.attachment;

import static kd.bos.form.plugin.FormPluginsTest.HELLO;
import static kd.bos.form.plugin.FormPluginsTest.cmd;
import static kd.bos.form.plugin.FormPluginsTest.file;
import static kd.bos.form.plugin.FormPluginsTest.on;
import static kd.bos.form.plugin.FormPluginsTest.open;
import static kd.bos.form.plugin.FormPluginsTest.page;
import static kd.bos.form.plugin.FormPluginsTest.tempUrl;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.HostSettings;
import kd.bos.host.HostTestSupport;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 示例与测试插件经 /form.do（自定义预览服务经 /attachment/preview.do）在起好的程序上运行。
 */
class TestPluginsTest extends HostTestSupport {

    @BeforeAll
    static void start() throws Exception {
        // Set before startHost so that the host runs with this preview class in place;
        // customPreviewServiceGivesWpsLink relies on it.
        System.setProperty(FileServiceFactory.PREVIEW_CLASS_SETTING, "kd.bos.form.plugin.attachment.testPlugin.CustomPreviewServiceTest");
        startHost();
    }

    /** 上传，返回文件路径 */
    static String uploaded(String name) throws Exception {
        // Unlike tempUrl, this goes to upload.do and returns a stored path. Tests put that path
        // into attachment urls or pass it to download.do.
        return JSON.parseObject(text(upload("/attachment/upload.do?fId=bos_attachment_demobill", name, HELLO))).getString("url");
    }

    static DynamicObject bill() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bos_attachment_demobill");
        // One empty my_entryentity row is added so that plugins working on the first entry row
        // find one. The noEntryRows and noRows bills are built without it.
        bill.getDynamicObjectCollection("my_entryentity").addNew();
        return SaveServiceHelper.save(new DynamicObject[] {bill})[0];
    }

    static String openBill(String formId, DynamicObject bill) throws Exception {
        return form("action", "open", "formId", formId, "pkId", bill.getPkValue()).getString("pageId");
    }

    static JSONArray panel(JSONObject answer, String key) {
        return page(answer).getJSONObject("attachmentPanels").getJSONArray(key);
    }

    static List<Object> tips(JSONObject answer) {
        return cmd(answer, "showTipNotification", "msg");
    }

    @Test
    void panelRowButtonsVisibility() throws Exception {
        DynamicObject bill = bill();
        on(openBill("bos_attachment_demo", bill), "upload", "key", "attachmentpanel", "urls", List.of(file("v.txt", uploaded("v.txt"))));
        // Each form id is paired with the visibility string expected for the uploaded panel row;
        // the same bill is opened under all three forms.
        for (String[] c : new String[][] {{"bos_attachment_demo", "1111"}, {"bos_visiblecommand0011test", "0011"},
            {"bos_visiblecommand1100test", "1100"}}) {
            JSONObject answer = form("action", "open", "formId", c[0], "pkId", bill.getPkValue());
            // The first setEntryProperty command carries the panel rows, and row 0 is the v.txt
            // uploaded above.
            JSONObject row = ((JSONArray) cmd(answer, "setEntryProperty", "value").get(0)).getJSONObject(0);
            assertEquals("v.txt/" + c[1], row.get("name") + "/" + row.get("visible"));
        }
    }

    @Test
    void demoToolbarBindsTheFieldFileIntoTheBill() throws Exception {
        DynamicObject bill = bill();
        String pageId = openBill("bos_attachment_demo", bill);
        String path = uploaded("d.txt");
        // The field value is a full download URL with the path after path=, which the toolbar
        // button has to extract.
        on(pageId, "upload", "key", "attachmentfield", "urls", List.of(file("d.txt", HostSettings.baseUrl() + "/attachment/download.do?path=" + path)));
        JSONObject answer = on(pageId, "itemClick", "key", "tbmain", "itemKey", "bindingatt");
        assertEquals(List.of("success"), cmd(answer, "showSuccessNotification", "msg"));
        // Only the attachment panel is refreshed by the binding, and the bill's stored
        // attachmentfield ends up holding d.txt.
        assertEquals(List.of("attachmentpanel"), cmd(answer, "updateControlMetadata", "key"));
        assertEquals("d.txt", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "bos_attachment_demobill")
            .getDynamicObjectCollection("attachmentfield").get(0).getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue());
    }

    @Test
    void uploadsCancelledByPlugins() throws Exception {
        String pageId = open("bos_attachment_canceltest", null).getString("pageId");
        // When one of the two files has a name starting with 取消, both are reported in
        // uploadCanceled and the panel stays empty; the next upload without that file goes
        // through.
        JSONObject answer = on(pageId, "upload", "key", "attachmentpanel", "urls", List.of(file("a.txt", "u1"), file("取消b.txt", "u2")));
        assertEquals("2/0", ((List<?>) cmd(answer, "uploadCanceled", "attachments").get(0)).size() + "/" + panel(answer, "attachmentpanel").size());
        answer = on(pageId, "upload", "key", "attachmentpanel", "urls", List.of(file("a.txt", "u1")));
        assertEquals("a.txt", panel(answer, "attachmentpanel").getJSONObject(0).get("name"));

        pageId = open("bos_attachment_beforeuploadtest", null).getString("pageId");
        // This plugin drops only the first file of a batch, both for the panel and for the
        // attachment field. The field value is the bd_attachment id of x2.txt.
        answer = on(pageId, "upload", "key", "attachmentpanel", "urls", List.of(file("x1.txt", "u1"), file("x2.txt", "u2")));
        assertEquals(List.of("取消上传第一个文件成功。"), tips(answer));
        assertEquals("x2.txt", panel(answer, "attachmentpanel").getJSONObject(0).get("name"));
        answer = on(pageId, "upload", "key", "attachmentfield", "urls", List.of(file("x1.txt", "u1"), file("x2.txt", "u2")));
        Object id = page(answer).getJSONObject("values").getJSONArray("attachmentfield").get(0);
        assertEquals("x2.txt", BusinessDataServiceHelper.loadSingle(id, "bd_attachment").getLocaleString("name").getLocaleValue());

        pageId = open("bos_attachment_uploadtest", null).getString("pageId");
        // The upload is cancelled here, and the cancel command names the attachmentpanel key.
        assertEquals(List.of("attachmentpanel"), cmd(on(pageId, "upload", "key", "attachmentpanel", "urls", List.of(file("y.txt", "u1"))),
            "uploadCanceled", "key"));
        assertEquals(List.of("success"), cmd(on(pageId, "remove", "key", "imagelistap", "urls", List.of("u1")), "showSuccessNotification", "msg"));
    }

    @Test
    void bindingTestPluginsCopyAttachmentsBetweenBills() throws Exception {
        String path = uploaded("s.txt");
        DynamicObject att = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        att.set("name", "s.txt");
        att.set("url", path);
        att = SaveServiceHelper.save(new DynamicObject[] {att})[0];
        DynamicObject source = bill();
        source.getDynamicObjectCollection("attachmentfield").addNew().set("fbasedataid_id", att.getPkValue());
        source.getDynamicObjectCollection("my_head_attfield").addNew().set("fbasedataid_id", att.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {source});
        // A new att_target saved through its own form gives the target primary key, read from the
        // page values.
        String targetPage = open("att_target", null).getString("pageId");
        DynamicObject target = BusinessDataServiceHelper.loadSingle(page(on(targetPage, "doOperation", "operationKey", "save"))
            .getJSONObject("values").get("id"), "att_target");

        // 源单附件字段 -> 目标单附件面板；源单附件面板 -> 目标单分录附件字段
        String pageId = openBill("bos_attbindingtest", source);
        on(pageId, "upload", "key", "attachmentpanel", "urls", List.of(file("p.txt", path)));
        on(pageId, "setValue", "key", "targetbillpk", "value", target.getPkValue().toString());
        // Two passes: the source field goes to the target panel, and the source panel goes to the
        // target entry attachment field. Each pass must report success.
        for (String[] keys : new String[][] {{"attachmentfield", "attachmentpanel"}, {"attachmentpanel", "attachmentfieldentry"}}) {
            on(pageId, "setValue", "key", "sourcekey", "value", keys[0]);
            on(pageId, "setValue", "key", "targetkey", "value", keys[1]);
            assertEquals(List.of("success"), cmd(on(pageId, "itemClick", "key", "tbmain", "itemKey", "bindingatt"), "showSuccessNotification", "msg"));
        }
        // 源单分录还没有行
        on(pageId, "setValue", "key", "sourcekey", "value", "attachmentfieldentry");
        assertEquals(List.of("sourceAtt is null"), cmd(on(pageId, "itemClick", "key", "tbmain", "itemKey", "bindingatt"), "showErrorNotification", "msg"));
        // The panel binding is stored in bos_attachment for the target bill, with the source file
        // name and its path as file id.
        DynamicObject panelRow = QueryServiceHelper.query("bos_attachment", "fattachmentname,ffileid", new QFilter[] {
            new QFilter("fbilltype", "=", "att_target"), new QFilter("finterid", "=", target.getPkValue().toString())}).get(0);
        assertEquals("s.txt" + path, panelRow.getString("fattachmentname") + panelRow.getString("ffileid"));
        DynamicObject entryAtt = BusinessDataServiceHelper.loadSingle(target.getPkValue(), "att_target").getDynamicObjectCollection("entryentity")
            .get(0).getDynamicObjectCollection("attachmentfieldentry").get(0).getDynamicObject("fbasedataid");
        // The entry field binding gets the panel file's name p.txt and the same path as url.
        assertEquals("p.txt" + path, entryAtt.getLocaleString("name").getLocaleValue() + entryAtt.getString("url"));

        // 去掉附件地址开头的斜杠
        on(pageId, "itemClick", "key", "tbmain", "itemKey", "deleteslash");
        // deleteslash strips the leading character, so the stored url becomes path.substring(1).
        assertEquals(path.substring(1), BusinessDataServiceHelper.loadSingle(att.getPkValue(), "bd_attachment").getString("url"));
        // 没有分录行的单据：表头附件照样处理
        SaveServiceHelper.save(new DynamicObject[] {att});
        DynamicObject noEntryRows = BusinessDataServiceHelper.newDynamicObject("bos_attachment_demobill");
        noEntryRows.getDynamicObjectCollection("my_head_attfield").addNew().set("fbasedataid_id", att.getPkValue());
        on(openBill("bos_attbindingtest", SaveServiceHelper.save(new DynamicObject[] {noEntryRows})[0]), "itemClick", "key", "tbmain", "itemKey", "deleteslash");
        assertEquals(path.substring(1), BusinessDataServiceHelper.loadSingle(att.getPkValue(), "bd_attachment").getString("url"));

        // 附件字段第一个文件（下载地址 path= 之后的路径）绑定到面板 attachmentpanelext
        att.set("url", HostSettings.baseUrl() + "/attachment/download.do?path=" + path);
        SaveServiceHelper.save(new DynamicObject[] {att});
        JSONObject answer = on(openBill("bos_attachbindingtest", source), "itemClick", "key", "tbmain", "itemKey", "bindingatt");
        assertEquals(List.of("success"), cmd(answer, "showSuccessNotification", "msg"));
        JSONObject bound = panel(answer, "attachmentpanelext").getJSONObject(0);
        assertEquals("s.txt", bound.get("name"));
        // Downloading the bound panel url returns exactly the uploaded bytes, which shows that the
        // binding kept a working file reference.
        assertArrayEquals(HELLO, (byte[]) http("GET", "/attachment/download.do?fId=bos_attachment_demobill&path="
            + URLEncoder.encode(bound.getString("url"), "UTF-8"), null, null)[1]);
    }

    @Test
    void imageListRemoveAndUploadingTips() throws Exception {
        String realUrl = HostSettings.baseUrl() + "/attachment/download.do?path=1ac87ecca8a5a400";
        // The PC form fills the image list with maps holding url, name and status, while the
        // mobile form fills it with bare urls.
        assertEquals(List.of(List.of(Map.of("url", realUrl, "name", "test.jpg", "status", "success"))),
            cmd(open("bos_imagelist_removetest", null), "setFieldProperty", "value"));
        assertEquals(List.of(List.of(realUrl)), cmd(open("bos_mob_imagelist_removetest", null), "setFieldProperty", "value"));
        for (String formId : new String[] {"bos_imagelist_removetest", "bos_mob_imagelist_removetest"}) {
            // Removing the string "null" and then the real url gives two tips in that order, on
            // both the PC and the mobile form.
            JSONObject answer = on(open(formId, null).getString("pageId"), "remove", "key", "imagelistap", "urls", List.of("null", realUrl));
            assertEquals(List.of("portal send message without url", "portal send message with right url"), tips(answer));
        }

        String pageId = open("bos_imagelist_uploadingtest", null).getString("pageId");
        // With nothing uploading, the custom button shows no error; after an uploading action it
        // shows the custom message.
        assertEquals(List.of(), cmd(on(pageId, "itemClick", "key", "tbmain", "itemKey", "custom_bar"), "showErrorNotification", "msg"));
        on(pageId, "uploading", "key", "imagelistap", "urls", List.of("i.png"));
        assertEquals(List.of("有正在上传的图片（自定义的提示语）"),
            cmd(on(pageId, "itemClick", "key", "tbmain", "itemKey", "custom_bar"), "showErrorNotification", "msg"));
        // A remove during an upload still reaches the plugin, which answers with its own tip.
        assertEquals(List.of("functioning"), tips(on(pageId, "remove", "key", "imagelistap", "urls", List.of("i.png"))));
        pageId = open("bos_mob_imagelist_uploadingtest", null).getString("pageId");
        on(pageId, "uploading", "key", "imagelistap", "urls", List.of("i.png"));
        // The mobile form answers a click on custom_bar where the PC form uses itemClick.
        assertEquals(List.of("有正在上传的图片（自定义的提示语）"), cmd(on(pageId, "click", "key", "custom_bar"), "showErrorNotification", "msg"));
    }

    @Test
    void oneTimeLinksForTempAndPersistedUploads() throws Exception {
        String pageId = openBill("bos_onetimelinktest", bill());
        String prefix = "Please copy the one-time download link to your browser for testing:" + HostSettings.baseUrl();
        // callbackKey chooses the branch: the temp upload url for tempupload and the stored path
        // for persistupload.
        for (String[] c : new String[][] {{"tempupload", tempUrl("o.txt")}, {"persistupload", uploaded("o.txt")}}) {
            String tip = (String) tips(on(pageId, "upload", "key", "tbmain", "callbackKey", c[0], "urls", List.of(c[1]))).get(0);
            assertTrue(tip.startsWith(prefix), tip);
            // The link is the tip text after the fixed prefix, and one fetch of it returns the
            // uploaded bytes.
            assertArrayEquals(HELLO, (byte[]) http("GET", tip.substring(prefix.length()), null, null)[1]);
        }
    }

    @Test
    void customPreviewServiceGivesWpsLink() throws Exception {
        Map<String, Object> cfg = ParameterStore.load("bos_fileserverconfig");
        // Button group 5 with docx and md as custom preview extensions, plus the app id and secret
        // that the custom class reads. This config is not reset afterwards.
        cfg.putAll(Map.of("previewbuttongroup", "5", "custompreviewext", "docx,md", "wpsappid1", "app1", "wpsappsecret1", "sec1"));
        ParameterStore.save("bos_fileserverconfig", cfg);
        JSONObject answer = JSON.parseObject(text(http("GET", "/attachment/preview.do?path=" + URLEncoder.encode(uploaded("w.docx"), "UTF-8"),
            null, null)));
        // The docx file gets a url with the expected prefix and status success.
        assertTrue(answer.getString("url").startsWith("https://wwo.wps.cn/office/w/") && "success".equals(answer.get("status")), answer.toString());
        // The md file is in the extension list too, yet the preview fails with the error
        // description.
        assertEquals(JSON.parseObject("{\"description\":\"预览失败。\",\"status\":\"error\"}"),
            JSON.parseObject(text(http("GET", "/attachment/preview.do?path=" + URLEncoder.encode(uploaded("z.md"), "UTF-8"), null, null))));
    }

    @Test
    void paramDataDeletedAndEntryRowStatePrinted() throws Exception {
        // Non-empty values are saved first so that clearing them can be seen.
        ParameterStore.save("bos_filesecurityparam", Map.of("k", "v"));
        ParameterStore.save("bos_fileserverconfig", Map.of("k", "v"));
        assertEquals(List.of("安全参数页面和文件服务页面的配置信息已清除。"), tips(open("bos_deleteparamdatatest", null)));
        assertEquals(Map.of(), ParameterStore.load("bos_filesecurityparam"));
        assertEquals(Map.of(), ParameterStore.load("bos_fileserverconfig"));

        // 改单据头：插件打印分录第一行有无业务改动
        String pageId = open("bos_splitentryexporttest", null).getString("pageId");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped to capture what the plugin prints, and the finally block restores
        // it even if the request throws.
        System.setOut(new PrintStream(printed, true));
        try {
            on(pageId, "setValue", "key", "billno", "value", "S-1");
        } finally {
            System.setOut(out);
        }
        // The trimmed output must be exactly true or false, which is what the plugin prints for
        // the first entry row.
        assertTrue(printed.toString().trim().matches("true|false"), printed.toString());
        // 分录还没有行的单据改单据头：不报错
        DynamicObject noRows = SaveServiceHelper.save(new DynamicObject[] {BusinessDataServiceHelper.newDynamicObject("bos_attachment_demobill")})[0];
        // A bill without entry rows must still accept the header change, and the answer reports
        // success true.
        assertEquals(true, on(openBill("bos_splitentryexporttest", noRows), "setValue", "key", "billno", "value", "S-2").get("success"));
    }
}
