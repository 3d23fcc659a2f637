/*
 * Calls the attachment web API plugins through the host's /webapi/ route.
 * BatSyncAttachmentWebApiPlugin binds two uploaded files to one att_target bill.
 * AttachmentWebApiPlugin then lists the panel or field attachments, and each listed size and
 * download URL is checked against the uploaded content. A second test refuses form or field access
 * through the host.deny property and sends an incomplete binding request.
 */
package kd.bos.service.webapi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostSettings;
import kd.bos.host.HostTestSupport;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * web API 批量绑定附件，再列出单据的附件及其下载地址。
 */
class AttachmentWebApiPluginTest extends HostTestSupport {

    /**
     * Primary key of the bill saved once in start; both tests bind to it or query it.
     */
    static Object billPk;

    @BeforeAll
    static void start() throws Exception {
        startHost();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("att_target");
        bill.set("billno", "API1");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        billPk = bill.getPkValue();
    }

    /**
     * Posts params as a JSON body to /webapi/ plus the plugin name, and parses the JSON answer.
     */
    static JSONObject api(String plugin, Map<String, Object> params) throws Exception {
        return JSON.parseObject(text(http("POST", "/webapi/" + plugin, "application/json",
            JSON.toJSONString(params).getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Uploads content for att_target and returns the stored path that the upload answers as url;
     * the binding request sends this path.
     */
    static String uploaded(String name, String content) throws Exception {
        return JSON.parseObject(text(upload("/attachment/upload.do?fId=att_target&appId=bos", name,
            content.getBytes(StandardCharsets.UTF_8)))).getString("url");
    }

    @Test
    void bindInBatchThenListWithDownloadUrls() throws Exception {
        List<Map<String, Object>> atts = List.of(
            Map.of("attKey", "attachmentfield", "path", uploaded("f.txt", "field file"), "name", "f.txt"),
            Map.of("attKey", "attachmentpanel", "path", uploaded("p.txt", "panel file!"), "name", "p.txt"));
        // The binding request names the entity entityNum and passes the key as a string. The
        // listing requests below use entityNumber or formNumber and pass the key as is.
        assertEquals("请求成功", api("BatSyncAttachmentWebApiPlugin",
            Map.of("entityNum", "att_target", "billPkId", billPk.toString(), "attachments", atts)).getString("data"));

        JSONArray panel = api("AttachmentWebApiPlugin", Map.of("entityNumber", "att_target", "billPkId", billPk))
            .getJSONArray("data");
        // attType and attKeys select field attachments. The request above sends neither and gets
        // the panel attachment.
        JSONArray field = api("AttachmentWebApiPlugin", Map.of("formNumber", "att_target", "billPkId", billPk,
            "attType", "attachmentfield", "attKeys", List.of("attachmentfield"))).getJSONArray("data");
        assertEquals(1, panel.size());
        assertEquals(1, field.size());
        // Each row holds the listed array, the expected attKey, the file name and the content. The
        // size is compared to the string length, which equals the UTF-8 byte count because the
        // contents are ASCII, e.g. 11 for "panel file!".
        for (Object[] c : new Object[][] {{panel, "attachmentpanel", "p.txt", "panel file!"}, {field, "attachmentfield", "f.txt", "field file"}}) {
            JSONObject att = ((JSONArray) c[0]).getJSONObject(0);
            assertEquals(c[1], att.getString("attKey"));
            assertEquals(c[2], att.getString("fileName"));
            assertEquals(((String) c[3]).length(), att.getIntValue("size"));
            assertArrayEquals(((String) c[3]).getBytes(StandardCharsets.UTF_8),
                (byte[]) http("GET", att.getString("downloadUrl").substring(HostSettings.baseUrl().length()), null, null)[1]);
        }
    }

    @Test
    void refusedPermissionsAndBadBindingAnswerFailure() throws Exception {
        Map<String, Object> fieldReq = Map.of("entityNumber", "att_target", "billPkId", billPk, "attType", "attachmentfield",
            "attKeys", List.of("attachmentfield"));
        // host.deny first names the form, then a field with the field: prefix; each setting gives
        // its own refusal message.
        System.setProperty("host.deny", "att_target");
        assertEquals("您没有“表单”的“访问”权限。", api("AttachmentWebApiPlugin", fieldReq).getString("message"));
        System.setProperty("host.deny", "field:attachmentfield");
        assertEquals("无字段访问权限，字段key:attachmentfield;", api("AttachmentWebApiPlugin", fieldReq).getString("message"));
        // Cleared before the binding call, so that its failure comes only from the missing
        // billPkId and attachments.
        System.clearProperty("host.deny");
        JSONObject bad = api("BatSyncAttachmentWebApiPlugin", Map.of("entityNum", "att_target"));
        assertEquals(false, bad.getBooleanValue("success"));
        assertEquals("绑定附件的参数不完整，须有业务对象 entityNum、单据主键 billPkId 和附件 attachments。", bad.getString("message"));
    }
}
