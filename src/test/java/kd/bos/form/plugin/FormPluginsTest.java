/*
 * Runs the attachment form plugins by sending requests to /form.do on a started host and checking
 * the commands and page state in each answer. open starts a form with custom parameters. on sends
 * a further action to an opened page. cmd collects one value from each command of a given kind,
 * and page returns the state of the answering page. tempUrl and file build upload entries, and
 * TestPluginsTest imports these helpers as well. Tests share the host's database, cache and
 * parameter store, and newTabPreviewAddsOnlyOfficeDownloadUrl leaves its bos_fileserverconfig
 * change in place.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostSettings;
import kd.bos.host.HostTestSupport;
import kd.bos.param.ParameterStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.EncryptUtils;

/**
 * 附件相关表单插件经 /form.do 在起好的程序上运行（表单请求的辅助方法也供 TestPluginsTest 用）。
 */
public class FormPluginsTest extends HostTestSupport {

    /**
     * Content of every upload made through tempUrl; tests compare sizes and downloaded bytes
     * against it, so "hello form" gives 10 bytes.
     */
    public static final byte[] HELLO = "hello form".getBytes(StandardCharsets.UTF_8);

    @BeforeAll
    static void start() throws Exception {
        startHost();
    }


    public static JSONObject open(String formId, Object customParams) throws Exception {
        return form("action", "open", "formId", formId, "customParams", customParams);
    }

    /** 对已打开的页面发一个动作 */
    public static JSONObject on(String pageId, String action, Object... kv) throws Exception {
        // Puts action and pageId first and then the caller's pairs, so kv must alternate key and
        // value in the form the endpoint reads.
        List<Object> all = new ArrayList<>(List.of("action", action, "pageId", pageId));
        all.addAll(List.of(kv));
        return form(all.toArray());
    }

    /** 应答里某种指令的某个值，按先后 */
    public static List<Object> cmd(JSONObject answer, String cmd, String key) {
        List<Object> list = new ArrayList<>();
        // Commands are visited in answer order; a matching command without the key adds null to
        // the list.
        for (Object c : answer.getJSONArray("commands")) {
            if (cmd.equals(((JSONObject) c).getString("cmd"))) {
                list.add(((JSONObject) c).get(key));
            }
        }
        return list;
    }

    public static JSONObject page(JSONObject answer) {
        // The answer holds a map of pages; the one keyed by the answer's own pageId is returned.
        return answer.getJSONObject("pages").getJSONObject(answer.getString("pageId"));
    }

    /** 临时上传，返回临时文件地址 */
    public static String tempUrl(String name) throws Exception {
        return JSON.parseObject(text(upload("/attachment/uploadFile.do?fId=bos_attachment_demobill", name, HELLO))).getString("url");
    }

    public static JSONObject file(String name, String url) {
        // The uid is derived from the name as "rc-" plus the name, giving each entry in one upload
        // list a distinct uid when the names differ.
        return new JSONObject(Map.of("name", name, "url", url, "uid", "rc-" + name));
    }

    @Test
    void gridCellPopupRemovesOnServerAndReturnsKeptFiles() throws Exception {
        DynamicObject old = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        // A saved bd_attachment row that the entry's attachment field can point to, so the popup
        // later has an existing server file to remove.
        old.set("status", "B");
        SaveServiceHelper.save(new DynamicObject[] {old});
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bos_attachment_demobill");
        bill.getDynamicObjectCollection("entryentity").addNew().getDynamicObjectCollection("attachmentfieldentry")
            .addNew().set("fbasedataid_id", old.getPkValue());
        bill = SaveServiceHelper.save(new DynamicObject[] {bill})[0];
        // Custom parameters for the grid cell popup: row 0 of the attachmentfieldentry field, a
        // count limit of 0, a size limit of 50 and the txt extension.
        JSONObject params = JSON.parseObject("{\"r\":0,\"k\":\"attachmentfieldentry\",\"tempAttPageId\":\"p0\","
            + "\"entityNum\":\"bos_attachment_demobill\",\"maxAtmCount\":0,\"maxAtmSize\":50,\"extendName\":\"txt\"}");
        params.put("v", List.of(old.getPkValue()));
        params.put("billentrypkid", bill.getDynamicObjectCollection("entryentity").get(0).getPkValue());
        JSONObject answer = open("bos_attachment_entrygrid", params);
        String pageId = answer.getString("pageId");
        JSONObject item = ((JSONObject) cmd(answer, "updateControlMetadata", "meta").get(0)).getJSONObject("item");
        // Joins four checks into one string: maxatmsize 50, no maxatmcount key because the count
        // parameter was 0, ext txt, and the first setEnable value true.
        assertEquals("50/false/txt/true", item.get("maxatmsize") + "/" + item.containsKey("maxatmcount") + "/" + item.get("ext")
            + "/" + cmd(answer, "setEnable", "enable").get(0));

        // An uploading action with no finished upload leaves the page busy, so the close right
        // after is refused with a tip.
        on(pageId, "uploading", "key", "attachmentfield", "urls", List.of(file("t1.txt", "x")));
        assertEquals(List.of("附件上传中，请稍后再试。"), cmd(on(pageId, "close"), "showTipNotification", "msg"));
        on(pageId, "upload", "key", "attachmentfield", "urls", List.of(file("t1.txt", tempUrl("t1.txt"))));
        // Removing the old id deletes it on the server: the reloaded entry row below has no
        // attachments left, while the page still keeps the newly uploaded file.
        answer = on(pageId, "remove", "key", "attachmentfield", "urls", List.of(old.getPkValue()));
        Object kept = page(answer).getJSONObject("values").getJSONArray("attachmentfield").get(0);
        assertTrue(BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "bos_attachment_demobill")
            .getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("attachmentfieldentry").isEmpty());
        answer = on(pageId, "close");
        // The popup returns only the kept file, together with the row, the field key and isChanged
        // true; the page then reports itself closed.
        assertEquals(JSON.parseObject("{\"k\":\"attachmentfieldentry\",\"r\":0,\"data\":[" + kept + "],\"isSuccessDelAtt\":null,"
            + "\"isChanged\":true}"), cmd(answer, "returnDataToParent", "data").get(0));
        assertTrue(page(answer).getBooleanValue("closed"));

        // 临时文件已过期：列出文件名，不关闭
        pageId = open("bos_attachment_entrygrid", params).getString("pageId");
        // After the 1500 ms sleep, close finds that this temp file has lapsed, as the expected
        // message shows, so it lists the file name and leaves the page open.
        String late = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl("late.txt", new ByteArrayInputStream(HELLO), 1);
        on(pageId, "upload", "key", "attachmentfield", "urls", List.of(file("late.txt", late)));
        Thread.sleep(1500);
        answer = on(pageId, "close");
        assertEquals(List.of("临时附件已超时，请重新上传以下文件:\r\nlate.txt\r\n"), cmd(answer, "showConfirm", "msg"));
        assertFalse(page(answer).getBooleanValue("closed"));

        // 移动端：参数名不同，锁定时不可编辑
        answer = open("bos_mob_attachment_entrygrid", JSON.parseObject("{\"attIds\":[" + kept + "],\"lock\":true,\"maxAtmCount\":3,\"maxAtmSize\":20}"));
        item = ((JSONObject) cmd(answer, "updateControlMetadata", "meta").get(0)).getJSONObject("item");
        assertEquals("3/false/false/[" + kept + "]", item.get("maxatmcount") + "/" + item.containsKey("maxatmsize") + "/"
            + cmd(answer, "setEnable", "enable").get(0) + "/" + page(answer).getJSONObject("values").get("attachmentfield"));
    }

    @Test
    void newTabPreviewAddsOnlyOfficeDownloadUrl() throws Exception {
        Map<String, Object> cfg = ParameterStore.load("bos_fileserverconfig");
        // Sets the preview button group to 3 before opening the new-tab preview. The change is not
        // reset afterwards.
        cfg.put("previewbuttongroup", "3");
        ParameterStore.save("bos_fileserverconfig", cfg);
        JSONObject data = (JSONObject) cmd(open("bos_attachment_newtab", JSON.parseObject("{\"attachmentData\":[{\"url\":\"attachment/"
            + "download.do?path=a.txt\",\"entityNum\":\"bos_attachment_demobill\"},{\"url\":\"\"}],\"activedIndex\":1,\"download\":false}")),
            "previewAttachment", "data").get(0);
        JSONArray atts = data.getJSONArray("attachmentData");
        // The first entry gets base URL plus its relative url, with fId taken from its entityNum
        // and fromOnlyOffice=1 appended.
        assertEquals(HostSettings.baseUrl() + "/attachment/download.do?path=a.txt&fId=bos_attachment_demobill&fromOnlyOffice=1",
            atts.getJSONObject(0).getString("onlyOfficeDownloadUrl"));
        // The second entry has an empty url, so no onlyOfficeDownloadUrl key is added to it.
        assertFalse(atts.getJSONObject(1).containsKey("onlyOfficeDownloadUrl"));
        // activedIndex and download are passed back unchanged, and previewByNewTab is set to true.
        assertEquals("1/true/false", data.get("activedIndex") + "/" + data.get("previewByNewTab") + "/" + data.get("download"));
    }

    @Test
    void testBillBindsUploadsAndFieldFileIntoPanel() throws Exception {
        Object pk = SaveServiceHelper.save(new DynamicObject[] {BusinessDataServiceHelper.newDynamicObject("bos_attachment_demobill")})[0]
            .getPkValue();
        String pageId = form("action", "open", "formId", "bos_attachment_testbill", "pkId", pk).getString("pageId");
        // One real temp file and one missing path are sent together. Each gives its own
        // notification: success for the first, and for the second an error carrying the exception
        // text.
        JSONObject answer = on(pageId, "upload", "key", "tbmain", "urls", List.of(tempUrl("b1.txt"), "/tenant1/none.txt"));
        assertEquals(List.of("success"), cmd(answer, "showSuccessNotification", "msg"));
        assertEquals(List.of("failed : kd.bos.exception.KDBizException: 文件不存在：/tenant1/none.txt"), cmd(answer, "showErrorNotification", "msg"));
        assertEquals("b1.txt", BusinessDataServiceHelper.loadSingle(pk, "bos_attachment_demobill").getDynamicObjectCollection("attachmentfield")
            .get(0).getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue());

        // 重新打开后按钮：附件字段第一个文件（下载地址 path= 之后的路径）绑定到附件面板
        pageId = form("action", "open", "formId", "bos_attachment_testbill", "pkId", pk).getString("pageId");
        answer = on(pageId, "itemClick", "key", "tbmain", "itemKey", "bindingatt");
        assertEquals(List.of("success"), cmd(answer, "showSuccessNotification", "msg"));
        JSONObject panelFile = page(answer).getJSONObject("attachmentPanels").getJSONArray("attachmentpanel").getJSONObject(0);
        // The panel file keeps the original name, and its size equals HELLO.length, which is 10.
        assertEquals("b1.txt/" + HELLO.length, panelFile.getString("name") + "/" + panelFile.get("size"));
    }

    @Test
    void opLogListFiltersAndShowsEmptyBillNo() throws Exception {
        List<DynamicObject> logs = new ArrayList<>();
        // Four log rows: a null bill number, the literal 空, an ordinary number, and one written
        // under user id 0.
        for (String billNo : new String[] {null, "空", "B-9", "nouser"}) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_attachment_oplog");
            log.set("optime", new Date());
            log.set("billno", billNo);
            log.set("filename", "f" + billNo);
            log.set("user_id", "nouser".equals(billNo) ? 0L : RequestContext.get().getCurrUserId());
            log.set("org_id", 100000L);
            log.set("bizobj_id", "bos_attachment_demobill");
            logs.add(log);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        JSONObject since = JSON.parseObject("{\"field\":\"optime\",\"cp\":\">=\",\"value\":\"2000-01-01\"}");
        // A start date in 2000 is more than three months back, so opening the list returns a
        // message instead of rows.
        assertEquals("时间查询范围不能超过3个月", form("action", "open", "formId", "bos_attachment_oplog_list", "filters", List.of(since))
            .getString("message"));
        // Yesterday formatted as yyyy-MM-dd keeps the range inside the three-month limit.
        since.put("value", new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L)));
        // Restricts the rows to the four file names written above, so rows left by other tests do
        // not affect the result.
        JSONObject names = JSON.parseObject("{\"field\":\"filename\",\"cp\":\"in\",\"value\":[\"fnull\",\"f空\",\"fB-9\",\"fnouser\"]}");
        List<String> shown = new ArrayList<>();
        for (Object row : (JSONArray) cmd(form("action", "open", "formId", "bos_attachment_oplog_list", "filters", List.of(since, names)),
            "listData", "rows").get(0)) {
            shown.add(((JSONObject) row).getString("filename") + "=" + ((JSONObject) row).getString("billno"));
        }
        // The null bill number is shown as 空, the same as the literal. The row written under user
        // 0 is absent from the rows shown.
        assertEquals(List.of("fnull=空", "f空=空", "fB-9=B-9"), shown);
    }

    @Test
    void passwordDialogChecksAndReturnsEncryptedPassword() throws Exception {
        JSONObject answer = open("bos_encryptfile", JSON.parseObject("{\"encryptType\":\"0\",\"uid\":\"u1\",\"methodKey\":\"m1\"}"));
        String pageId = answer.getString("pageId");
        // In set-password mode the plain-text display and the export-only labels and cancel button
        // all start hidden.
        assertEquals(JSON.parseObject("{\"flexsetpwshow\":false,\"flexconfirmpwshow\":false,\"labelexport\":false,"
            + "\"labelexportex\":false,\"btncancelexport\":false}"), page(answer).getJSONObject("visible"));
        on(pageId, "setValue", "key", "setpw", "value", "abc1!");
        // Clicking vectorsetpw copies the typed password into setpwshow, shows flexsetpwshow and
        // hides flexsetpw.
        answer = on(pageId, "click", "key", "vectorsetpw");
        JSONObject visible = page(answer).getJSONObject("visible");
        assertEquals("abc1!/true/false", page(answer).getJSONObject("values").get("setpwshow") + "/" + visible.get("flexsetpwshow") + "/"
            + visible.get("flexsetpw"));
        on(pageId, "setValue", "key", "confirmpw", "value", "abc2!");
        // With different values in the two fields, OK shows a tip and returns nothing.
        assertEquals(List.of("两次输入的密码不一致，请检查修改。"), cmd(on(pageId, "click", "key", "btnok"), "showTipNotification", "msg"));
        on(pageId, "setValue", "key", "confirmpw", "value", "abc1!");
        answer = on(pageId, "click", "key", "btnok");
        JSONObject back = (JSONObject) cmd(answer, "returnDataToParent", "data").get(0);
        // The returned password is URL-encoded encrypted text; decoding and then decrypting with a
        // null key gives back the typed value. uid and methodKey are echoed, and the page closes.
        assertEquals("abc1!/u1/m1/true", EncryptUtils.decrypt(null, URLDecoder.decode(back.getString("password"), "UTF-8")) + "/"
            + back.get("uid") + "/" + back.get("methodKey") + "/" + page(answer).get("closed"));

        // 导出：未设密码时提示，设好后带回模板与导出日志地址
        answer = open("bos_encryptfile", JSON.parseObject("{\"encryptType\":\"1\",\"templateId\":\"12\",\"exportLogUrl\":\"log1\"}"));
        pageId = answer.getString("pageId");
        // In export mode (encryptType 1) the download label and the cancel button start hidden.
        assertEquals("false/false", page(answer).getJSONObject("visible").get("labeldownload") + "/"
            + page(answer).getJSONObject("visible").get("btncancel"));
        // Pressing OK before any password is set gives the forced-encryption tip instead of
        // returning.
        assertEquals(List.of("系统已强制启用导出文件加密，请设置导出文件密码。"), cmd(on(pageId, "click", "key", "btnok"), "showTipNotification", "msg"));
        on(pageId, "setValue", "key", "setpw", "value", "xy9.");
        on(pageId, "setValue", "key", "confirmpw", "value", "xy9.");
        back = (JSONObject) cmd(on(pageId, "click", "key", "btnok"), "returnDataToParent", "data").get(0);
        // The export reply carries the templateId and exportLogUrl passed in, next to the
        // encrypted password.
        assertEquals("xy9./12/log1", EncryptUtils.decrypt(null, URLDecoder.decode(back.getString("password"), "UTF-8")) + "/"
            + back.get("templateId") + "/" + back.get("exportLogUrl"));
    }

    @Test
    void magicNumberListShowsTableRowsThenMissingBuiltIns() throws Exception {
        // Two rows are written straight into the table so that the list must read them ahead of
        // its built-in entries.
        DB.executeBatch(DBRoute.base, "insert into t_bas_filetype_magicnum (ffileheader, ffiletypes) values (?, ?)",
            List.of(new Object[] {"CAFEBABE", "class"}, new Object[] {"89504E47", "png,apng"}));
        List<String> rows = new ArrayList<>();
        for (Object row : (JSONArray) cmd(form("action", "open", "formId", "bos_filetype_magicnum_list"), "listData", "rows").get(0)) {
            rows.add(((JSONObject) row).getString("fileheader") + "=" + ((JSONObject) row).getString("filetypes"));
        }
        // Table rows come first, in the order they were inserted.
        assertEquals(List.of("CAFEBABE=class", "89504E47=png,apng"), rows.subList(0, 2));
        // The header 89504E47 appears exactly once in the whole list.
        assertEquals(1, rows.stream().filter(r -> r.startsWith("89504E47")).count());
        // A built-in entry whose header is not in the table is still listed after the table rows.
        assertTrue(rows.contains("504B0304=jar,doc,docx,xlsx,zip,ppt,pptx,war,xls,pdf,boq"), rows.toString());
        // 分页取：每页不超过所给行数，各页接起来与一次取全的相同
        String pageId = form("action", "open", "formId", "bos_filetype_magicnum_list").getString("pageId");
        List<String> paged = new ArrayList<>();
        // Start runs in steps of 2 until it passes the row count by 2, so the last requests ask
        // beyond the end and must come back empty; for 5 rows the starts are 0, 2, 4 and 6.
        for (int start = 0; start < rows.size() + 2; start += 2) {
            JSONArray page = (JSONArray) cmd(on(pageId, "getData", "start", start, "limit", 2), "listData", "rows").get(0);
            assertTrue(page.size() <= 2, page.toString());
            page.forEach(row -> paged.add(((JSONObject) row).getString("fileheader") + "=" + ((JSONObject) row).getString("filetypes")));
        }
        // The pages joined in order must equal the single full fetch, which checks both the order
        // and that no row repeats across pages.
        assertEquals(rows, paged);
    }
}
