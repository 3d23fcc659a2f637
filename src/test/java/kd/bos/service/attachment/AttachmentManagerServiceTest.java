package kd.bos.service.attachment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.attach.manager.AttachOpEvent;
import kd.bos.host.HostTestSupport;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentModel;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mservice.factory.MiAttachmentManagerService;
import kd.bos.mservice.factory.ServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.web.DispatchServiceHelper;

/**
 * 附件管理服务：经参数 managerservice 配置的插件标记权限、否决操作，操作后写附件操作日志。
 */
class AttachmentManagerServiceTest extends HostTestSupport {

    /** 拒绝删除的插件 */
    public static class NoRemovePlugin extends MiAttachmentManagerService {
        @Override
        public AttachOpEvent checkOpRight(AttachOpEvent event) {
            if (event.getOpType() == AttachmentOpType.Remove) {
                event.setCancel(true);
                event.setCancelMsg("no remove");
            }
            return event;
        }
    }

    /** 平台按服务名调用 */
    @SuppressWarnings("unchecked")
    static <T> T call(String method, Object... args) {
        return (T) DispatchServiceHelper.invokeBOSService("IAttachmentManagerService", method, args);
    }

    static void usePlugin(String serviceName) {
        ParameterStore.save(ParameterStore.PUBLIC, Collections.singletonMap("managerservice",
            "{\"factoryqualifiedprefix\":\"kd.bos.mservice.factory\",\"appid\":\"bos\",\"servicename\":\"" + serviceName + "\"}"));
    }

    static AttachmentInfo info(String fileName) {
        AttachmentInfo info = new AttachmentInfo();
        info.setFileName(fileName);
        info.setEntityNum("att_target");
        info.setAttSourceType(AttachmentType.attachmentpanel);
        info.setAttKey("attachmentpanel");
        info.setAttPkId(1L);
        info.setBillPkId("100");
        info.setDownloadUrl("/tenant1/1001/a/" + fileName);
        return info;
    }

    @Test
    void pluginMarksDownloadOnlyAndVetoesAndOperationIsLogged() {
        usePlugin("MiAttachmentManagerService");
        List<AttachmentInfo> infos = call("beforeSendData", Arrays.asList(info("010.txt"), info("report.txt")));
        assertFalse(infos.get(0).isVisiablePreview());
        assertTrue(infos.get(0).isVisiableDownload());
        assertFalse(infos.get(0).isVisiableDelete());
        assertTrue(infos.get(1).isVisiablePreview());

        ServiceFactory.putService("NoRemovePlugin", NoRemovePlugin.class.getName());
        usePlugin("NoRemovePlugin");
        Map<String, Object> veto = call("beforeDoOperation", infos, AttachmentOpType.Remove);
        assertEquals(false, veto.get("enable"));
        assertEquals("no remove", veto.get("cancleMsg"));
        assertEquals(true, ((Map<?, ?>) call("beforeDoOperation", infos, AttachmentOpType.Download)).get("enable"));

        call("afterDoOperation", Collections.singletonList(info("010.txt")), AttachmentOpType.Download);
        DynamicObject[] logs = BusinessDataServiceHelper.load("bos_attachment_oplog", "id",
            new QFilter[] {new QFilter("filename", "=", "010.txt")});
        assertEquals(1, logs.length);
        assertEquals("txt", logs[0].getString("fileext"));
        assertEquals("默认组织", logs[0].getLocaleString("orgname").getLocaleValue());
        assertEquals("下载成功。", logs[0].getLocaleString("description").getLocaleValue());
        assertEquals(AttachmentOpType.Download.getValue(), logs[0].getString("optype"));
    }

    @Test
    void fieldValuesArePackedWithTheModelOfTheirPage() {
        AttachmentModel model = new AttachmentModel();
        model.setName("bos_attachment_testbill");
        model.setKey("attachmentpanel");
        model.setFieldType(FieldType.AttachmentPanel);
        model.setBillPkId("4711");
        model.setBillno("DEMO-7");
        model.setWeb(false);
        Map<String, Object> attach = new HashMap<>();
        attach.put("billPkId", "4711");
        attach.put("name", "a.txt");
        attach.put("size", 5);
        attach.put("url", "/tenant1/1001/a/a.txt");
        List<AttachmentInfo> infos = call("packageAttachmentInfo",
            Arrays.asList(attach, "/tenant1/1001/b/b.docx"), model);
        for (AttachmentInfo info : infos) {
            assertEquals("bos_attachment_demobill", info.getEntityNum());
            assertEquals("attachmentpanel", info.getFieldKey());
            assertEquals("4711", info.getBillPkId());
            assertEquals("DEMO-7", info.getBillno());
        }
        assertEquals("mobile", infos.get(0).getClient());
        assertEquals("b.docx", infos.get(1).getFileName());
    }
}
