package kd.bos.form.plugin.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.host.HostTestSupport;
import kd.bos.param.ParameterStore;

/**
 * 参数页面经 /form.do 打开、改值、弹窗、保存，保存的参数由上传、预览读取。
 */
class ParameterPagesTest extends HostTestSupport {

    @BeforeAll
    static void start() throws Exception {
        startHost();
    }

    /** 发一个表单请求：动作、页面，其余为键值对 */
    static JSONObject form(String action, String pageId, Object... kv) throws Exception {
        JSONObject req = new JSONObject();
        req.put("action", action);
        req.put("pageId", pageId);
        for (int i = 0; i < kv.length; i += 2) {
            req.put((String) kv[i], kv[i + 1]);
        }
        JSONObject answer = JSON.parseObject(text(http("POST", "/form.do", "application/json",
            req.toJSONString().getBytes(StandardCharsets.UTF_8))));
        assertEquals(true, answer.getBoolean("success"), answer.getString("message"));
        return answer;
    }

    static JSONObject open(String formId) throws Exception {
        return form("open", null, "formId", formId);
    }

    static JSONObject page(JSONObject answer, String pageId) {
        return answer.getJSONObject("pages").getJSONObject(pageId);
    }

    static JSONObject values(JSONObject answer, String pageId) {
        return page(answer, pageId).getJSONObject("values");
    }

    /** 应答里打开的子页面 */
    static String child(JSONObject answer) {
        return answer.getJSONArray("commands").toJavaList(JSONObject.class).stream()
            .filter(c -> "showForm".equals(c.getString("cmd"))).findFirst().get().getString("childPageId");
    }

    static String upload(String fileName) throws Exception {
        return text(upload("/attachment/upload.do?fId=att_target&appId=bos", fileName, "x".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void attachmentParameterPageSetsWhatUploadFollows() throws Exception {
        JSONObject answer = open("bos_publicparametertpl");
        String p = answer.getString("pageId");
        assertEquals(50, values(answer, p).getIntValue("maxuploadsize"));
        assertEquals("150000次/天", values(answer, p).getString("uploadlimit"));
        assertEquals(false, page(answer, p).getJSONObject("visible").get("forbidfiletype"));

        answer = form("click", p, "key", "previewconfig_show");
        assertEquals("bos_attach_previewconfig", page(answer, child(answer)).getString("formId"));

        String d = child(form("click", p, "key", "managerservice"));
        form("setValue", d, "key", "appid", "value", "app1");
        answer = form("click", d, "key", "btnok");
        assertEquals("app1", JSON.parseObject(values(answer, p).getString("managerservice")).getString("appid"));

        answer = form("click", p, "key", "uploadlimit");
        d = child(answer);
        assertEquals("150000", values(answer, d).getString("daylimit"));
        form("setValue", d, "key", "daylimit", "value", "2");
        assertEquals("2次/天", values(form("click", d, "key", "btnok"), p).getString("uploadlimit"));

        d = child(form("click", p, "key", "downloadlimit"));
        form("setValue", d, "key", "hourlimit", "value", "7");
        form("setValue", d, "key", "minutelimit", "value", "3");
        answer = form("click", d, "key", "btnok");
        assertEquals("3次/分钟，7次/小时", values(answer, p).getString("downloadlimit"));
        // 勾选显示输入框；取消勾选清空输入框，清空的提示又清空其限制
        answer = form("setValue", p, "key", "checkdownloadlimit", "value", true);
        assertEquals(true, page(answer, p).getJSONObject("visible").get("downloadlimit"));
        answer = form("setValue", p, "key", "checkdownloadlimit", "value", false);
        assertEquals(false, page(answer, p).getJSONObject("visible").get("downloadlimit"));
        assertEquals("", values(answer, p).getString("downloadlimit"));
        assertEquals("", values(answer, p).get("downloadlimitcontent"));

        form("setValue", p, "key", "checkforbidfiletype", "value", true);
        form("setValue", p, "key", "forbidfiletype", "value", "exe");
        // 禁止上传类型的弹窗带着已填的类型打开
        answer = form("click", p, "key", "forbidfiletype");
        assertEquals(JSON.parseObject("{\"forbidfiletype\":\"exe\"}"), answer.getJSONArray("commands").toJavaList(JSONObject.class).stream()
            .filter(c -> "showForm".equals(c.getString("cmd"))).findFirst().get().get("customParams"));
        form("doOperation", p, "operationKey", "save");
        answer = open("bos_publicparametertpl");
        assertEquals("2次/天", values(answer, answer.getString("pageId")).getString("uploadlimit"));

        assertEquals("success", JSON.parseObject(upload("a.txt")).getString("status"));
        assertEquals("系统不允许上传exe文件类型，可前往“公共设置>系统参数>附件图片参数>附件上传限制>禁止上传附件类型或文件服务器”，修改附件上传黑名单。",
            JSON.parseObject(upload("tool.exe")).getString("description"));
    }

    @Test
    void fileServerConfigMigratesLinksChecksAndDrivesPreview() throws Exception {
        // 旧的公共参数存着 WPS 预览设置；清除文件服务页的配置后，首次打开即迁移
        String p = open("bos_publicparametertpl").getString("pageId");
        form("setValue", p, "key", "previewconfig", "value", "{\"previewtype\":\"2\",\"wps.previewstyle\":\"1\",\"wps.appid\":\"A\",\"wps.appsecret\":\"S\"}");
        // 清空上传频率提示即回到缺省限制（也让本测试的上传不受别处设的次数所限）
        assertEquals("150000次/天", values(form("setValue", p, "key", "uploadlimit", "value", ""), p).getString("uploadlimit"));
        form("doOperation", p, "operationKey", "save");
        // 再打开时带出保存的预览设置
        JSONObject reopened = open("bos_publicparametertpl");
        assertEquals("WPS在线预览", values(reopened, reopened.getString("pageId")).getString("previewconfig_show"));
        open("bos_deleteparamdatatest");
        JSONObject answer = open("bos_fileserverconfig");
        String c = answer.getString("pageId");
        JSONObject v = values(answer, c);
        assertEquals("2|1|A|S|2|1", String.join("|", v.getString("previewbuttongroup"), v.getString("previewparsingbuttongroup"),
            v.getString("wpsappid1"), v.getString("wpsappsecret1"), v.getString("editbuttongroup"), v.getString("editparsingbuttongroup")));
        assertEquals("1", v.getString("previewstyle"));

        // 未保存过时预览方式联动编辑方式；预览字段带出同名编辑字段
        assertEquals("3", values(form("setValue", c, "key", "previewbuttongroup", "value", "3"), c).getString("editbuttongroup"));
        answer = form("doOperation", c, "operationKey", "save");
        assertEquals("请填写文件预览配置参数：服务访问地址、服务部署地址；文件编辑配置参数：文件服务器访问地址。",
            answer.getJSONArray("commands").getJSONObject(0).getString("msg"));
        form("setValue", c, "key", "onlyofficeserviceaddress1", "value", "http://oo.test/");
        form("setValue", c, "key", "onlyofficedeployaddress", "value", "http://oo.test");
        form("setValue", c, "key", "jwtsecret", "value", "oo-key");
        assertEquals("http://oo.test/", values(form("doOperation", c, "operationKey", "save"), c).getString("onlyofficeserviceaddress2"));
        // 回调参数只有一组 key=value 也收下
        answer = form("setValue", c, "key", "wpspubcallbackparam", "value", "a=1");
        assertEquals("a=1|0", values(answer, c).getString("wpspubcallbackparam") + "|" + answer.getJSONArray("commands").stream()
            .filter(x -> "showTipNotification".equals(((JSONObject) x).getString("cmd"))).count());

        // 旧的公共参数没有预览设置与编辑方式：迁移跳过它们，编辑方式不成 "null"
        Map<String, Object> saved = ParameterStore.load("bos_publicparametertpl");
        ParameterStore.save("bos_publicparametertpl", Map.of("maxuploadsize", 0));
        try {
            open("bos_deleteparamdatatest");
            answer = open("bos_fileserverconfig");
            v = values(answer, answer.getString("pageId"));
            assertEquals("0|1", v.getString("previewbuttongroup") + "|" + v.getString("editbuttongroup"));
            assertFalse("null".equals(v.getString("file_edit_mode")), v.toString());
        } finally {
            ParameterStore.save("bos_publicparametertpl", saved);
        }
    }

    @Test
    void securityPageFirstOpenTakesSystemProperties() throws Exception {
        System.setProperty("fileserver.attachment.preview", "true");
        System.setProperty("check.export.permission", "true");
        System.setProperty("check.file.zip", "false");
        JSONObject answer = open("bos_filesecurityparam");
        String p = answer.getString("pageId");
        assertEquals("{\"attpermission\":true,\"attpermissionimpldetail\":\"\",\"attpreviewable\":true,\"compresssecurity\":false,"
            + "\"downloadimpldetail\":\"\",\"excelsecurity\":false,\"exportpermission\":true,\"pdfsecurity\":false}",
            JSON.toJSONString(values(answer, p), SerializerFeature.MapSortField));
        form("doOperation", p, "operationKey", "save");
        System.setProperty("check.file.zip", "true");
        answer = open("bos_filesecurityparam");
        assertEquals(false, values(answer, answer.getString("pageId")).get("compresssecurity"));
    }
}
