package kd.bos.service.attachment;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import kd.bos.attachment.manage.AttachInfo;
import kd.bos.attachment.manage.AttachManageService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.LocalFileService;
import kd.bos.fileservice.preview.PlainPreviewService;
import kd.bos.host.HostSettings;
import kd.bos.host.HostTestSupport;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 附件中心（FileServiceInterceptor 包装的文件服务）与路径加密（FilePathService），专属文件服务器的采集。
 */
class AttachFileServiceTest extends HostTestSupport {

    static final byte[] TEXT = "attachment center".getBytes(StandardCharsets.UTF_8);

    static String upload(String name) {
        return FileServiceFactory.getAttachmentFileService()
            .upload(new FileItemExt(name, "/tenant1/1001/s3/" + name, new ByteArrayInputStream(TEXT)));
    }

    static byte[] read(String pathOrNumber) throws IOException {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(pathOrNumber)) {
            return in.readAllBytes();
        }
    }

    static DynamicObject record(String path) {
        return BusinessDataServiceHelper.loadSingleFromCache("bos_svc_attachment", "id,path,size,identify",
            new QFilter[] {new QFilter("path", "=", path)});
    }

    @Test
    void uploadRegistersRecordWithDigestAndFileStaysUntilLastReference() throws Exception {
        FileService service = FileServiceFactory.getAttachmentFileService();
        String path = upload("a.txt");
        assertArrayEquals(TEXT, read(path));
        for (int i = 0; i < 50 && record(path).getString("identify").isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(DigestUtils.md5Hex(TEXT), record(path).getString("identify"));
        assertEquals(TEXT.length, record(path).getLong("size"));

        AttachInfo second = new AttachInfo();
        second.setPath(path);
        second.setName("a.txt");
        new AttachManageService().saveAttach(second);
        service.delete(path);
        assertTrue(service.exists(path));
        service.delete(path);
        assertFalse(service.exists(path));
    }

    @Test
    void digestSizeCountsTheBytesOfAStreamedFile() throws Exception {
        // 远程或流式存储读回的流：available() 只报缓冲里的字节，此处为 0
        FileService streaming = new LocalFileService(new File(HostSettings.dataDir(), "files"), null, new PlainPreviewService()) {
            @Override
            public InputStream getInputStream(String path) {
                return new FilterInputStream(super.getInputStream(path)) {
                    @Override
                    public int available() {
                        return 0;
                    }
                };
            }
        };
        String path = new AttachFileService(streaming, new AttachManageService())
            .upload(new FileItemExt("s.txt", "/tenant1/1001/s3/s.txt", new ByteArrayInputStream(TEXT)));
        for (int i = 0; i < 50 && record(path).getString("identify").isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(DigestUtils.md5Hex(TEXT), record(path).getString("identify"));
        assertEquals(TEXT.length, record(path).getLong("size"));
    }

    @Test
    void encryptedPathIsSavedAsOpaqueIdAndResolvedBack() throws IOException {
        ParameterStore.save(ParameterStore.PUBLIC, Collections.singletonMap("encrptypath", true));
        FilePathService paths = new FilePathService();
        String id = paths.save("/tenant1/1001/s4/b.txt");
        assertTrue(id.matches("[0-9a-f]{32}"));
        assertEquals("/tenant1/1001/s4/b.txt", paths.getRealPath(id));
        assertEquals("/tenant1/1001/s4/b.txt", paths.getRealPath("img%20dir/" + id));
        assertEquals("/tenant1/1001/s4/b.txt", DB.query(DBRoute.base,
            "select fpath from t_bas_filepathmapping where ffileid = ?", new Object[] {id},
            rs -> rs.next() ? rs.getString(1) : null));

        String number = upload("c.txt");
        assertNotEquals("/tenant1/1001/s3/c.txt", number);
        assertArrayEquals(TEXT, read(number));
        // 下载的 Content-Length：大小也按编号找到文件
        assertEquals(TEXT.length, FileServiceFactory.getAttachmentFileService().getFileSize(number));
    }

    @Test
    void dataCollectReportsTenantOnNonDefaultFileServer() {
        assertFalse(new FileServerExtDataCollectImpl().collectData().containsKey("useExtFileServerTenant"));
        System.setProperty("fileservice.attach.storage", "s3");
        assertEquals("tenant1", new FileServerExtDataCollectImpl().collectData().get("useExtFileServerTenant"));
    }
}
