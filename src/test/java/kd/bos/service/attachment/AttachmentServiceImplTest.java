package kd.bos.service.attachment;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDException;
import kd.bos.file.security.FileChecker;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.HostTestSupport;
import kd.bos.host.form.FormEngine;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.web.DispatchServiceHelper;

/**
 * 平台按服务名调用的 IAttachmentService，以及按其上传设置判断的禁止上传类型。
 */
class AttachmentServiceImplTest extends HostTestSupport {

    static final byte[] TEXT = "field attachment".getBytes(StandardCharsets.UTF_8);

    @SuppressWarnings("unchecked")
    static <T> T call(String method, Object... args) {
        return (T) DispatchServiceHelper.invokeBOSService("IAttachmentService", method, args);
    }

    static BufferedInputStream in(String s) {
        return new BufferedInputStream(new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    void settingsDriveForbiddenTypesSwitchesAndPaths() throws IOException {
        Map<String, Object> pub = new HashMap<>();
        pub.put("forbidfiletype", "exe,bat");
        ParameterStore.save(ParameterStore.PUBLIC, pub);
        Map<String, Object> setting = call("getAttSetting");
        assertEquals(50L * 1024 * 1024, setting.get("attachmentUploadMaxSize"));
        assertTrue(((List<?>) setting.get("forbidfiletype")).contains("exe"));

        assertFalse(FileChecker.isForbidUpload(in("MZ\u0090\u0000rest"), null, "setup.txt", false).isCheckReuslt());
        assertTrue(FileChecker.isForbidUpload(in("hello"), null, "note.txt", false).isCheckReuslt());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("run.bat"));
            out.write("echo hi".getBytes(StandardCharsets.UTF_8));
        }
        KDException refused = assertThrows(KDException.class,
            () -> FileChecker.fileSecurityVerification(new ByteArrayInputStream(zip.toByteArray()), "pack.zip"));
        assertEquals("pack.zip压缩包内的run.bat文件在系统配置的黑名单范围内，不支持上传。", refused.getMessage());

        String path = call("createAttFilePath", "a.txt");
        assertTrue(path.matches("/tenant1/1001/\\d{8}/[0-9a-f]{32}/a\\.txt"), path);

        assertEquals(false, call("isEncrptyPath"));
        System.setProperty("attachment.encrptypath.accountids", "[\"1001\"]");
        assertEquals(true, call("isEncrptyPath"));
        System.clearProperty("attachment.encrptypath.accountids");

        assertEquals(true, call("checkFilePermission"));
        ParameterStore.save("bos_filesecurityparam", Collections.singletonMap("attpermission", false));
        assertEquals(false, call("checkFilePermission"));
    }

    @Test
    void attachmentRecordsAreReadCopiedCarriedAndMapped() throws IOException {
        String path = FileServiceFactory.getAttachmentFileService()
            .upload(new FileItemExt("f.txt", "/tenant1/1001/s1/f.txt", new ByteArrayInputStream(TEXT)));
        DynamicObject att = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        att.set("name", "f.txt");
        att.set("size", TEXT.length);
        att.set("url", path);
        SaveServiceHelper.save(new DynamicObject[] {att});
        String attId = String.valueOf(att.getPkValue());

        Map<String, Object> info = call("getAttachmentInfoById", AttachmentType.attachmentfield, attId);
        assertEquals("f.txt", info.get("fileName"));
        assertEquals(path, info.get("path"));

        // 平台在单据页面上复制、携带附件字段
        String pageId = (String) FormEngine.handle(JSON.parseObject("{\"action\":\"open\",\"formId\":\"att_target_list\"}"))
            .get("pageId");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("att_target");
        DynamicObjectCollection field = bill.getDynamicObjectCollection("attachmentfield");
        field.addNew().set("fbasedataid", att);
        DynamicObjectCollection copied = BusinessDataServiceHelper.newDynamicObject("att_target")
            .getDynamicObjectCollection("attachmentfield");
        call("copyAttachmentField", field, copied, pageId);
        assertEquals(1, copied.size());
        Object copyId = copied.get(0).get("fbasedataid_id");
        assertNotEquals(att.getPkValue(), copyId);
        String copyUrl = BusinessDataServiceHelper.loadSingle(copyId, "bd_attachment").getString("url");
        assertTrue(copyUrl.contains("tempfile/download.do"), copyUrl);
        assertArrayEquals(TEXT, CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(copyUrl).readAllBytes());

        DynamicProperty prop = bill.getDataEntityType().findProperty("attachmentfield");
        List<Object> carried = call("newAndCarryAttachmentField", bill, prop, pageId);
        assertEquals(1, carried.size());
        assertNotEquals(att.getPkValue(), carried.get(0));
        assertEquals("f.txt", BusinessDataServiceHelper.loadSingle(carried.get(0), "bd_attachment").getString("name"));
        // 不带页面标识的复制、携带：同样存下新记录并发出上传通知
        DynamicObjectCollection copiedNoPage = BusinessDataServiceHelper.newDynamicObject("att_target")
            .getDynamicObjectCollection("attachmentfield");
        call("copyAttachmentField", field, copiedNoPage);
        assertEquals(1, copiedNoPage.size());
        assertEquals(1, ((List<?>) call("newAndCarryAttachmentField", bill, prop)).size());

        AttachmentInfo mapped = new AttachmentInfo();
        mapped.setEntityNum("att_target");
        mapped.setBillPkId("200");
        mapped.setAttKey("attachmentfield");
        mapped.setAttPkId(Long.valueOf(attId));
        mapped.setFileName("f.txt");
        mapped.setAttSourceType(AttachmentType.attachmentfield);
        mapped.setDownloadUrl(path);
        call("writeBillFileMapping", Collections.singletonList(mapped));
        assertEquals(1, BusinessDataServiceHelper.load("bos_bill_file_mapping", "id",
            new QFilter[] {new QFilter("billpkid", "=", "200")}).length);
    }
}
