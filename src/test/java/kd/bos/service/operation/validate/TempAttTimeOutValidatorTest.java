/*
 * Drives the bos_attachment_demo form through the host's form actions. A save succeeds while the
 * panel holds a live temporary upload. A submit is refused once expired temporary files sit in
 * both the attachment panel and the attachment field. After both expired files are removed, the
 * save succeeds again.
 */
package kd.bos.service.operation.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.host.HostTestSupport;

/**
 * 单据保存、提交时，已过期的临时附件（附件面板、附件字段）使操作被拒。
 */
class TempAttTimeOutValidatorTest extends HostTestSupport {


    /**
     * Builds the one-element urls list that the form's upload action takes, reusing the name as
     * uid.
     */
    static Object att(String url, String name) {
        return List.of(Map.of("url", url, "name", name, "uid", name));
    }

    @Test
    void saveRefusedWhileATempAttachmentHasExpired() throws Exception {
        startHost();
        String live = JSON.parseObject(text(upload("/attachment/uploadFile.do?fId=bos_attachment_demobill&appId=bos",
            "live.txt", "live".getBytes(StandardCharsets.UTF_8)))).getString("url");
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // A timeout of 0 makes both entries count as expired by the time the operation's
        // validation runs.
        String expired = cache.saveAsUrl("old.txt", new byte[] {1}, 0);
        String expiredField = cache.saveAsUrl("oldf.txt", new byte[] {1}, 0);

        String page = formOk("action", "open", "formId", "bos_attachment_demo").getString("pageId");
        // The live file comes from uploadFile.do, so it is a temporary attachment that has not
        // expired.
        formOk("action", "upload", "pageId", page, "key", "attachmentpanel", "urls", att(live, "live.txt"));
        assertEquals("保存成功。", formOk("action", "doOperation", "pageId", page, "operationKey", "save")
            .getJSONArray("commands").getJSONObject(0).getString("msg"));

        formOk("action", "upload", "pageId", page, "key", "attachmentpanel", "urls", att(expired, "old.txt"));
        formOk("action", "upload", "pageId", page, "key", "attachmentfield", "urls", att(expiredField, "oldf.txt"));
        JSONObject refused = formOk("action", "doOperation", "pageId", page, "operationKey", "submit")
            .getJSONArray("commands").getJSONObject(1);
        assertEquals("showErrorNotification", refused.getString("cmd"));
        // The message lists the field file before the panel file, each followed by CRLF, although
        // the panel file was added first.
        assertEquals("临时附件已超时，请重新上传以下文件:\r\noldf.txt\r\nold.txt\r\n", refused.getString("msg"));

        // 去掉过期的临时附件（附件字段的临时记录随之删除）后即可保存
        formOk("action", "remove", "pageId", page, "key", "attachmentpanel", "urls", att(expired, "old.txt"));
        // The field removal passes only the URL string, while the panel removal above passes the
        // name-and-url map.
        formOk("action", "remove", "pageId", page, "key", "attachmentfield", "urls", List.of(expiredField));
        assertEquals("保存成功。", formOk("action", "doOperation", "pageId", page, "operationKey", "save")
            .getJSONArray("commands").getJSONObject(0).getString("msg"));
    }
}
