/*
 * Checks FileChecker.fileSecurityVerification with the Excel, compressed-archive and PDF switches
 * turned on in the security parameter store. Files with DDE links, formulas, JavaScript open
 * actions, or over-compressed or empty zip entries must be refused with a KDException message.
 * Clean files must pass through byte for byte. Content must be judged by what it is rather than by
 * its extension, and repeated checks must not leave files open. The zip, check and refusal helpers
 * keep each assertion to one line.
 */
package kd.bos.file.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.host.HostTestSupport;
import kd.bos.param.ParameterStore;

/**
 * 文件内容安全校验：安全参数页开启 Excel、压缩包、PDF 校验后的拒绝与放行。
 */
class FileCheckerTest extends HostTestSupport {

    /**
     * Saved once before all tests; every test relies on all three switches being on.
     */
    @BeforeAll
    static void enableChecks() {
        Map<String, Object> security = new HashMap<>();
        security.put("excelsecurity", true);
        security.put("compresssecurity", true);
        security.put("pdfsecurity", true);
        ParameterStore.save("bos_filesecurityparam", security);
    }

    /**
     * Each entry is a name and content pair, written in order as UTF-8 bytes.
     */
    static byte[] zip(String[][] entries) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buf)) {
            for (String[] e : entries) {
                zip.putNextEntry(new ZipEntry(e[0]));
                zip.write(e[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return buf.toByteArray();
    }

    static byte[] check(byte[] bytes, String fileName) throws IOException {
        // The verifier returns a stream, and reading it fully gives bytes to compare with the
        // input.
        return FileChecker.fileSecurityVerification(new ByteArrayInputStream(bytes), fileName).readAllBytes();
    }

    static String refusal(byte[] bytes, String fileName) {
        // Returns the message of the expected KDException; the test fails if nothing or another
        // type is thrown.
        return assertThrows(KDException.class, () -> check(bytes, fileName)).getMessage();
    }

    @Test
    void excelWithDdeOrFormulaIsRefusedCleanPasses() throws IOException {
        // A minimal workbook-shaped zip whose external link part holds a DDE link.
        byte[] dde = zip(new String[][] {{"xl/workbook.xml", "<workbook/>"},
            {"xl/externalLinks/externalLink1.xml", "<ddeLink ddeService=\"cmd\" ddeTopic=\"/C calc\"/>"}});
        assertEquals("上传失败，文件中存在恶意信息，安全校验不通过。", refusal(dde, "book.xlsx"));
        // A CSV cell starting with = counts as a formula and is refused.
        byte[] csv = "name,=1+cmd|' /C calc'!A0\n".getBytes(StandardCharsets.UTF_8);
        assertEquals("上传失败，文件中存在恶意信息，安全校验不通过。", refusal(csv, "data.csv"));

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            wb.createSheet("s").createRow(0).createCell(0).setCellValue("hello");
            wb.write(buf);
        }
        assertArrayEquals(buf.toByteArray(), check(buf.toByteArray(), "book.xlsx"));
        // A cell starting with a minus sign, here -5, still passes as plain data.
        byte[] cleanCsv = "name,value\n-5,minus\n".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(cleanCsv, check(cleanCsv, "data.csv"));
    }

    @Test
    void zipBombAndEmptyEntryAreRefused() throws IOException {
        // 1 << 20 gives 1,048,576 '0' characters, which deflate to a tiny entry and trip the
        // compression ratio limit.
        String zeros = new String(new char[1 << 20]).replace('\0', '0');
        assertEquals("上传失败，压缩包的压缩比例不能超过100%。", refusal(zip(new String[][] {{"big.txt", zeros}}), "bomb.zip"));
        // The empty-entry refusal names the entry itself at the start of the message.
        assertEquals("empty.txt文件内容为空，不允许上传。",
            refusal(zip(new String[][] {{"empty.txt", ""}}), "pack.zip"));
    }

    @Test
    void pdfWithJavaScriptIsRefusedCleanPasses() throws IOException {
        ByteArrayOutputStream js = new ByteArrayOutputStream();
        ByteArrayOutputStream clean = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument(); PDDocument plain = new PDDocument()) {
            doc.addPage(new PDPage());
            // The JavaScript open action is what makes this document refusable; the plain one has
            // only a page.
            doc.getDocumentCatalog().setOpenAction(new PDActionJavaScript("app.alert('x');"));
            doc.save(js);
            plain.addPage(new PDPage());
            plain.save(clean);
        }
        assertEquals("上传失败，文件中存在恶意信息，安全校验不通过。", refusal(js.toByteArray(), "doc.pdf"));
        assertArrayEquals(clean.toByteArray(), check(clean.toByteArray(), "doc.pdf"));
    }

    @Test
    void spreadsheetUnderAnotherNameIsCheckedAsWhatItIs() throws IOException {
        // 表格内容另存为其他后缀：按识别出的真实类型校验，压缩包校验不冲掉表格校验的拒绝
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            // A real workbook with a HYPERLINK formula saved as .dat must still be refused as a
            // spreadsheet, and not let through by the archive check.
            wb.createSheet("s").createRow(0).createCell(0).setCellFormula("HYPERLINK(\"http://example.com\",\"site\")");
            wb.write(buf);
        }
        assertEquals("上传失败，文件中存在恶意信息，安全校验不通过。", refusal(buf.toByteArray(), "book.dat"));
        // CSV text under a .txt name is likewise checked as CSV.
        byte[] csv = "James,=HYPERLINK(\"http://example.com\",\"site\")\n".getBytes(StandardCharsets.UTF_8);
        assertEquals("上传失败，文件中存在恶意信息，安全校验不通过。", refusal(csv, "people.txt"));
    }

    @Test
    void excelAndZipChecksCloseTheirArchives() throws IOException {
        byte[] xlsx = zip(new String[][] {{"xl/workbook.xml", "<workbook/>"}});
        byte[] pack = zip(new String[][] {{"a.txt", "hello zip"}});
        // Open files are counted before and after ten rounds of two checks each.
        long before = openFiles();
        for (int i = 0; i < 10; i++) {
            try (InputStream a = FileChecker.fileSecurityVerification(new ByteArrayInputStream(xlsx), "book.xlsx");
                    InputStream b = FileChecker.fileSecurityVerification(new ByteArrayInputStream(pack), "pack.zip")) {
                assertArrayEquals(xlsx, a.readAllBytes());
                assertArrayEquals(pack, b.readAllBytes());
            }
        }
        long after = openFiles();
        // The slack of under 5 allows for unrelated files, while 20 checks that each leave an
        // archive open would exceed it.
        assertTrue(after < before + 5, before + " -> " + after);
    }
}
