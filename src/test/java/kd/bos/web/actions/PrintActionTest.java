/*
 * Drives the print endpoints of a shared host: job listing and status updates, print agent
 * registration and sync, domain models, template image upload, formula validation and print-result
 * downloads. Print results and jobs are first recorded by calling the print services in process
 * through the dispatch helper, and the HTTP endpoints are then checked against those records.
 * Expected messages are held in constants and compared with the message or description field of
 * the JSON answers. The permission test sets two system properties inside a try block and clears
 * them in finally.
 */
package kd.bos.web.actions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.HostTestSupport;
import kd.bos.web.DispatchServiceHelper;

/**
 * 打印代理、模板设计器与打印结果下载经 /print/*.do。
 */
class PrintActionTest extends HostTestSupport {

    /**
     * Twelve bytes sent as a template image; the upload accepts them under a .png name and refuses
     * the same bytes named .txt.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0x0D};
    /**
     * Body stored as bill.pdf; downloads are compared with it byte for byte.
     */
    static final byte[] PDF = "printed bill".getBytes(StandardCharsets.UTF_8);
    /**
     * Expected answer texts, compared exactly with the message or description fields.
     */
    static final String NO_PERMISSION = "\u65e0\u8bbf\u95ee\u6743\u9650!";
    static final String NO_TPL_PERMISSION = "\u65e0\u6743\u9650\u8bbf\u95ee\u6253\u5370\u6a21\u677f";
    static final String STATUS_UPDATED = "\u66f4\u65b0\u72b6\u6001\u6210\u529f\u3002";
    static final String COUNT_UPDATED = "\u66f4\u65b0\u6253\u5370\u6b21\u6570\u6210\u529f\u3002";
    static final String COUNT_FAILED = "\u66f4\u65b0\u6253\u5370\u6b21\u6570\u5931\u8d25\u3002";
    static final String PRINTERS_SYNCED = "\u540c\u6b65\u6253\u5370\u673a\u6210\u529f\u3002";
    static final String PRINTERS_FAILED = "\u540c\u6b65\u6253\u5370\u673a\u5931\u8d25\u3002";
    static final String CONFIG_SYNCED = "\u540c\u6b65\u914d\u7f6e\u6210\u529f\u3002";

    @BeforeAll
    static void start() throws Exception {
        startHost();
    }

    /**
     * Parses the body of an answer array returned by http or upload.
     */
    static JSONObject json(Object[] answer) {
        return JSON.parseObject(text(answer));
    }

    static Object[] get(String path) throws Exception {
        return http("GET", path, null, null);
    }

    static JSONObject post(String path, Object body) throws Exception {
        // Sends the body as a JSON string with content type application/json and parses the JSON
        // answer.
        return json(http("POST", path, "application/json", JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8)));
    }

    static Object print(String method, Object... args) {
        // Calls the print service in process, without HTTP, to set up state that the endpoints
        // then read.
        return DispatchServiceHelper.invokeBOSService("PrintService", method, args);
    }

    static Object business(String method, Object... args) {
        // The same in-process call, routed by app id bos, for the print business service.
        return DispatchServiceHelper.invokeBOSServiceByAppId("bos", "BosPrintBusinessService", method, args);
    }

    static String jobIds() throws Exception {
        // Lists jobs for account 1001 and service s1 and renders their ids as a list string, for
        // example [j1].
        return JSON.parseArray(text(get("/print/getPrintJobs.do?accountId=1001&serviceId=s1"))).stream()
            .map(j -> ((JSONObject) j).getString("jobId")).collect(Collectors.toList()).toString();
    }

    /** 打印完成时打印服务记下的结果 */
    static void printed(String taskId, String userId, String attachId, String path, String diskType, boolean temp) {
        // Stores one attachment for the task as a JSON payload. The tests pair diskType 2 and temp
        // true with a temp cache url, and diskType 1 and temp false with a file service path.
        print("saveTaskResult", taskId, JSON.toJSONString(Map.of("userId", userId, "formId", "bill", "diskType", diskType,
            "attach", List.of(Map.of("attachId", attachId, "filePath", path, "fileName", "bill.pdf")))), temp);
    }

    static String tempFile() {
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("bill.pdf", PDF, 600);
    }

    @Test
    void jobsListedStatusUpdatedPrintCounted() throws Exception {
        // A job added through the service must appear in the endpoint's list.
        print("addPrintJob", Map.of("jobId", "j1", "accountId", "1001", "serviceId", "s1"));
        assertEquals("[j1]", jobIds());
        // The whole map is compared, so the answer must hold exactly the echoed jobId and status,
        // the success flag and the message.
        assertEquals(Map.of("jobId", "j1", "status", "2", "successful", true, "message", STATUS_UPDATED),
            json(get("/print/updateStatus.do?jobId=j1&status=2")));

        // The query names id and formid come back as the answer keys pkId and formId.
        assertEquals(Map.of("pkId", "100", "formId", "bill", "billtypeid", "t", "successful", true, "message", COUNT_UPDATED),
            json(get("/print/updatePrintCount.do?id=100&formid=bill&billtypeid=t")));
        // Without an id, the count update answers the failure message.
        assertEquals(COUNT_FAILED, json(get("/print/updatePrintCount.do?formid=bill")).getString("message"));
    }

    @Test
    void serviceRegisteredPrintersAndConfigSynced() throws Exception {
        // Registration returns the new service id, which the sync calls then pass as serviceId.
        JSONObject reg = post("/print/registerService.do", Map.of("accountId", "1001", "serviceName", "agent"));
        String id = reg.getString("id");
        assertTrue(reg.getBooleanValue("success"));
        // printers is sent as a JSON string nested inside the JSON body, not as an object.
        String printers = JSON.toJSONString(Map.of("p1", "HP"));
        assertEquals(Map.of("successful", true, "message", PRINTERS_SYNCED),
            post("/print/syncPrinter.do", Map.of("serviceId", id, "printers", printers)));
        assertEquals(Map.of("successful", true, "message", CONFIG_SYNCED), post("/print/syncConfig.do", Map.of("accountId", "1001",
            "serviceId", id, "printers", JSON.toJSONString(Map.of("default", "p1")))));
        // An unknown service id makes the printer sync fail.
        assertEquals(Map.of("successful", false, "message", PRINTERS_FAILED),
            post("/print/syncPrinter.do", Map.of("serviceId", "none", "printers", printers)));
    }

    @Test
    void domainModelTemplateImageAndFormula() throws Exception {
        // With bizType the endpoint describes one entity; without it, it lists entities as number
        // and name pairs.
        JSONObject model = json(get("/print/getDomainModel.do?bizType=bd_attachment"));
        assertEquals("bd_attachment/附件", model.getString("number") + "/" + model.getString("name"));
        assertTrue(model.getJSONArray("fields").containsAll(List.of("name", "size", "url", "creator")), model.toJSONString());
        assertTrue(JSON.parseArray(text(get("/print/getDomainModel.do"))).contains(JSON.parseObject("{\"number\":\"bd_attachment\",\"name\":\"附件\"}")));

        // The stored record must keep the plus sign in a+b as it was sent in the query.
        JSONObject up = json(upload("/print/upload.do?printtplid=a+b", "logo.png", PNG));
        assertEquals("1", up.getString("status"), up.toJSONString());
        // The rcId from the upload answer is the record key that both getFileInfo and download
        // take.
        assertEquals("a+b", ((Map<?, ?>) business("getFileInfo", Long.valueOf(up.getString("rcId")))).get("printtplid"));
        assertArrayEquals(PNG, (byte[]) get("/print/download.do?rcId=" + up.getString("rcId"))[1]);
        // Status 0 means refused: the same bytes under a .txt name.
        assertEquals("0", json(upload("/print/upload.do?printtplid=x", "logo.txt", PNG)).getString("status"));

        // One balanced formula and one with an unbalanced quoted parenthesis; the endpoint must
        // answer exactly what the business service returns for the same list.
        List<String> formulas = List.of("SUM(a)", "SUM(\"(\"");
        assertEquals(JSON.toJSON(business("validatePrintFormula", formulas, null, null)),
            post("/print/validatePrintFormula.do", Map.of("formulaData", formulas)));
        // An empty formula list gets a plain-text answer instead of JSON.
        assertEquals("do not enter the content.", text(http("POST", "/print/validatePrintFormula.do", "application/json",
            "{\"formulaData\":[]}".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void downloadVariantsReturnStoredBytes() throws Exception {
        // A temp result for user 1 downloads both by task and attachment with tempAttach and by
        // attachment id alone.
        printed("t1", "1", "a1", tempFile(), "2", true);
        assertArrayEquals(PDF, (byte[]) get("/print/download.do?taskId=t1&attachId=a1&tempAttach=true")[1]);
        assertArrayEquals(PDF, (byte[]) get("/print/download.do?attachId=a1")[1]);

        // A result stored in the file service is fetched with downloadAttach=true together with
        // the task and attachment ids.
        String path = FileServiceFactory.getAttachmentFileService()
            .upload(new FileItem("bill.pdf", "/tenant1/print/bill.pdf", new ByteArrayInputStream(PDF)));
        printed("t2", "1", "b1", path, "1", false);
        assertArrayEquals(PDF, (byte[]) get("/print/download.do?taskId=t2&attachId=b1&downloadAttach=true")[1]);
    }

    @Test
    void refusedPermissions() throws Exception {
        // A temp result recorded for user 2 is refused, while the same kind of request for user 1
        // in the download test succeeds.
        printed("t3", "2", "c1", tempFile(), "2", true);
        assertEquals(NO_PERMISSION, json(get("/print/download.do?taskId=t3&attachId=c1&tempAttach=true")).getString("description"));
        printed("t4", "1", "d1", tempFile(), "2", true);
        // An uploaded template image and a second record made by saveFile from its url; under the
        // limits below, only the upload's rcId stays downloadable.
        String rc = json(upload("/print/upload.do?printtplid=x", "logo.png", PNG)).getString("rcId");
        Object url = ((Map<?, ?>) business("getFileInfo", Long.valueOf(rc))).get("url");
        Object notGranted = business("saveFile", Map.of("url", url, "fileName", "logo.png"));
        // Both properties are set only inside this try and cleared in finally, so other tests run
        // without them.
        System.setProperty("print.limit", "true");
        System.setProperty("host.deny", "4730fc9e000000ac,4715a0df000000ac");
        try {
            // Under these properties, a download by attachment id alone is refused even for a
            // result recorded for user 1.
            assertEquals(NO_PERMISSION, json(get("/print/download.do?attachId=d1")).getString("description"));
            assertArrayEquals(PNG, (byte[]) get("/print/download.do?rcId=" + rc)[1]);
            assertEquals(NO_PERMISSION, json(get("/print/download.do?rcId=" + notGranted)).getString("description"));
            Object[] jobs = get("/print/getPrintJobs.do?accountId=1001&serviceId=s1");
            // Listing jobs now fails with status 500 in element 0 of the answer array and the
            // template permission message.
            assertEquals(500, jobs[0]);
            assertEquals(NO_TPL_PERMISSION, json(jobs).getString("description"));
        } finally {
            System.clearProperty("print.limit");
            System.clearProperty("host.deny");
        }
    }
}
