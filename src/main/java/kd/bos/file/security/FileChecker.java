/*
 * Screens an uploaded file stream before it is stored and returns a stream the caller can still
 * read. The declared extension picks the spreadsheet, archive and PDF checks. Other files are
 * sniffed with FileTypeUtil, and are checked when the detected type falls in one of those groups.
 * Each check is switched on by the tenant's public parameter "bos_filesecurityparam" or, when that
 * map is empty, by a tenant system property. The checks mark the stream and reset it, or hand back
 * a replacement through a one-element array. A refusal becomes a KDException, and isForbidUpload
 * applies the attachment forbidden and white lists to names and archive entries.
 */
package kd.bos.file.security;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.impl.WatermarkService;
import kd.bos.fileservice.watermark.WatermarkParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.utils.FileTypeUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class FileChecker {

    private static Log log = LogFactory.getLog(FileChecker.class);
    /**
     * Extensions, declared or reported by FileTypeUtil, that route a file to checkExcelFile;
     * whether it is scanned as text or opened as a zip package is decided later by content, not by
     * this list.
     */
    private static List<String> excelFileTypeList = new ArrayList<>(5);
    /**
     * Extensions sent to checkZipFile, and the entry extensions inside an archive that trigger a
     * nested archive scan.
     */
    private static List<String> zipFileTypeList = new ArrayList<>(2);
    private static List<String> pdfFileTypeList = new ArrayList<>(1);
    /**
     * Seed entry that getCsvFormulaList copies into every list it returns.
     */
    private static List<String> csvFormulaList = new ArrayList<>();
    /**
     * Applied to each csv cell before its first character is tested, so characters matched here
     * cannot sit in front of a formula prefix.
     */
    private static Pattern NotPrintCharPattern = Pattern
            .compile("[\\p{C}&&[^\\s]&&[^\n]&&[^\r][^\t]]");
    /**
     * Lowercase picture extensions that addSecurityWaterMark processes; other types are returned
     * untouched.
     */
    private static final List<String> supportPicTypeList = Arrays.asList("bmp", "jpg", "png",
            "jpeg");


    static {
        // Fills the routing lists once at class load; the lists are lowercase, so lookups must use
        // lowercased extensions.
        excelFileTypeList.add("xls");
        excelFileTypeList.add("xlsx");
        excelFileTypeList.add("xlsm");
        excelFileTypeList.add("xlsb");
        excelFileTypeList.add("csv");
        zipFileTypeList.add("zip");
        zipFileTypeList.add("rar");
        pdfFileTypeList.add("pdf");
        csvFormulaList.add("=1+cmd|' /C calc'!A0");
    }

    /**
     * Routes the stream through the enabled checks and returns the stream to keep reading from.
     * This may be a replacement built by checkExcelFile or checkZipFile rather than the wrapper
     * made here. A null fileName skips every check and returns the original stream.
     */
    public static InputStream fileSecurityVerification(InputStream in, String fileName) {
        if (fileName == null) {
            return in;
        }
        // With no dot, lastIndexOf gives -1 and the whole name becomes the extension, e.g.
        // "report" gives "report", which matches no list and goes to sniffing.
        String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
        fileExt = fileExt.toLowerCase(Locale.ENGLISH);
        boolean isExcel = false;
        boolean isZip = false;
        boolean isPdf = false;
        if (excelFileTypeList.contains(fileExt)) {
            isExcel = true;
        }
        if (zipFileTypeList.contains(fileExt)) {
            isZip = true;
        }
        if (pdfFileTypeList.contains(fileExt)) {
            isPdf = true;
        }

        // The checks rely on mark/reset, which this wrapper provides whatever stream type the
        // caller passed.
        BufferedInputStream buffInputStream = new BufferedInputStream(in);

        if (!isExcel && !isZip && !isPdf) {
            String fileRealExt = fileExt;
            try {
                // A sniffing failure is only logged; fileRealExt keeps the declared extension and
                // the equality test below then returns the stream unchecked.
                fileRealExt = FileTypeUtil.getFileType(buffInputStream);
            } catch (IOException e) {
                log.error("[附件安全校验：获取真实文件类型错误]" + e);
            }
            if (StringUtils.isEmpty(fileRealExt)) {
                return buffInputStream;
            }
            // Declared and detected types agree, so the file belongs to none of the checked groups
            // and passes.
            if (StringUtils.equalsIgnoreCase(fileRealExt, fileExt)) {
                return buffInputStream;
            }
            // 获取的实际文件类型与指定的文件类型不一致，可能是恶意攻击
            String[] fileRealExtArr = fileRealExt.split(",");
            // The detected value may hold several comma-separated candidates; every candidate can
            // set a group flag, so one file can go through more than one check.
            for (String fileRealExtTmp : fileRealExtArr) {
                if (excelFileTypeList.contains(fileRealExtTmp)) {
                    // 声明的扩展名不在识别结果中时，公式校验按识别出的第一个表格类型
                    if (!isExcel && !Arrays.asList(fileRealExtArr).contains(fileExt)) {
                        // Only the first spreadsheet candidate is taken, because isExcel guards
                        // the assignment. Example: declared "dat" and detected "xls,doc" set
                        // fileExt to "xls", so checkCsvAndXlsFormula uses the xls keyword rules.
                        fileExt = fileRealExtTmp;
                    }
                    isExcel = true;
                }
                if (zipFileTypeList.contains(fileRealExtTmp)) {
                    isZip = true;
                }
                if (pdfFileTypeList.contains(fileRealExtTmp)) {
                    isPdf = true;
                }
            }
            // 真实的文件类型不是excel、压缩包或pdf，直接返回文件输入流
            if (!isExcel && !isZip && !isPdf) {
                // The content matched no checked group either, so the sniffed stream is returned
                // as is.
                return buffInputStream;
            }
        }
        // Starts as a pass so that groups not present, or checks switched off, leave the verdict
        // unchanged.
        FileCheckResult fileCheckResult = FileCheckResult.pass();
        if (isExcel) {
            // The array lets checkExcelFile swap in a stream over its temp copy; the element is
            // read back into buffInputStream.
            BufferedInputStream[] bufferedInputStreams = new BufferedInputStream[]{buffInputStream};
            fileCheckResult = checkExcelFile(bufferedInputStreams, fileExt);
            buffInputStream = bufferedInputStreams[0];
        }
        // Checks run in the order spreadsheet, archive, PDF, and each later one is skipped once an
        // earlier one has refused.
        if (isZip && fileCheckResult.isCheckReuslt()) {
            BufferedInputStream[] bufferedInputStreams = new BufferedInputStream[]{buffInputStream};
            fileCheckResult = checkZipFile(bufferedInputStreams, fileName);
            buffInputStream = bufferedInputStreams[0];
        }
        if (isPdf && fileCheckResult.isCheckReuslt()) {
            fileCheckResult = checkPdfFile(buffInputStream);
        }
        // Any refusal is turned into a CHECK_FILE_ERROR exception carrying the check's message, so
        // the caller never receives a stream for a refused file.
        if (!fileCheckResult.isCheckReuslt()) {
            throw new KDException(
                    new ErrorCode("CHECK_FILE_ERROR", fileCheckResult.getErrorMsg()));
        }
        return buffInputStream;
    }

    private static FileCheckResult checkPdfFile(BufferedInputStream in) {
        // Public parameters are read on every call; an empty map means none are configured for the
        // tenant, and the system property decides instead.
        Map<String, Object> securityParam = ServiceSvcFactory
                .getService(IParameterReaderService.class)
                .loadPublicParameterFromCache("bos_filesecurityparam");
        // With parameters present, a missing "pdfsecurity" key turns into the string "null", which
        // parseBoolean reads as false, so the check is off.
        Boolean checkPdf = securityParam.size() == 0 ? SystemPropertyUtils
                .getBoolean(RequestContext.get().getTenantId(), "check.file.pdf", Boolean.FALSE)
                : Boolean.parseBoolean(String.valueOf(securityParam.get("pdfsecurity")));
        if (!checkPdf) {
            return FileCheckResult.pass();
        }
        // The read limit covers any file size, so the whole PDF can stay buffered in memory until
        // the reset in finally.
        in.mark(Integer.MAX_VALUE);
        PDDocument document = null;
        try {
            document = PDDocument.load(in);
            // Only the values of the document catalog dictionary are inspected, not every object
            // in the file.
            Collection<COSBase> cosBases = document.getDocumentCatalog().getCOSObject().getValues();
            for (COSBase curCosBase : cosBases) {
                String toStringValue = curCosBase.toString();
                // Indirect references are dereferenced, so their target's text form is matched
                // instead of the reference.
                if (curCosBase instanceof COSObject) {
                    toStringValue = ((COSObject) curCosBase).getObject().toString();
                }
                // Matches the text form of the JS and JavaScript names, which shows up when such a
                // key sits in the value's dictionary.
                if (toStringValue.contains("COSName{JS}") || toStringValue
                        .contains("COSName{JavaScript}")) {
                    String errMsg = ResManager
                            .loadKDString("上传失败，文件中存在恶意信息，安全校验不通过。", "FileChecker_0",
                                    "bos-attachment");
                    return FileCheckResult.refuse(errMsg);
                }
            }
        } catch (Exception e) {
            // A PDF that cannot be parsed is let through rather than refused.
            log.error("checkPdfFile bufferedInputStream error is ", e);
            return FileCheckResult.pass();
        } finally {
            // Closes the parsed document, then rewinds the caller's stream to the mark so the same
            // bytes can be read again.
            FileSecurityUtil.safeClose(document);
            try {
                in.reset();
            } catch (IOException e) {
                log.error("checkPdfFile bufferedInputStream reset error is ", e);
            }
        }
        return FileCheckResult.pass();
    }

    /**
     * Copies the stream into a new temp file with a ".zip" suffix. It returns null only when the
     * file cannot be created; a failed copy still returns the file.
     */
    private static File writeToTempFile(InputStream sourceInputStream, String fileExt) {
        File tempFile = null;
        try {
            tempFile = File.createTempFile(UUID.randomUUID().toString(), ".zip");
            // ZipSecureFile's minimum inflate ratio is a static setting, so this changes it for
            // every later POI zip open in the process.
            ZipSecureFile.setMinInflateRatio(-1.0d);
            FileUtils.copyInputStreamToFile(sourceInputStream, tempFile);
        } catch (IOException e) {
            log.error("excelSecurityVerification writeToTempFile error is " + e);
        }
        return tempFile;
    }

    /**
     * Takes the stream in a one-element array because the zip path replaces in[0] with a stream
     * over its temp copy. The csv/xls path instead rewinds the original stream.
     */
    private static FileCheckResult checkExcelFile(BufferedInputStream[] in, String fileExt) {
        Map<String, Object> securityParam = ServiceSvcFactory
                .getService(IParameterReaderService.class)
                .loadPublicParameterFromCache("bos_filesecurityparam");
        // Public parameter "excelsecurity" wins when any public parameters exist; otherwise the
        // property "check.file.security" decides, defaulting to off.
        Boolean checkExcel = securityParam.size() == 0 ? SystemPropertyUtils
                .getBoolean(RequestContext.get().getTenantId(), "check.file.security", Boolean.FALSE)
                : Boolean.parseBoolean(String.valueOf(securityParam.get("excelsecurity")));

        log.debug("check.file.security is " + checkExcel);

        if (!checkExcel) {
            return FileCheckResult.pass();
        }
        FileCheckResult fileCheckResult = FileCheckResult.pass();
        // This mark is what isCsvOrXls and checkCsvAndXlsFile rewind to, so it must come before
        // either reads.
        in[0].mark(Integer.MAX_VALUE);
        log.debug("zipEntry checkExcelFile ---- isCsvOrXls begin ");
        //非zip类型Excel文件按文本内容校验
        if (isCsvOrXls(in[0])) {
            // isCsvOrXls has already reset the stream, so the text scan starts from the first
            // byte.
            return checkCsvAndXlsFile(in[0], fileExt);
        }
        log.debug("zipEntry checkExcelFile ---- isCsvOrXls end ");
        // 2 * 1024 * 1024 * 50 = 104,857,600 bytes (100 MiB). Parts declaring that size or more
        // are skipped, while a part of unknown size (-1) is still read.
        int byteCount = 2 * 1024 * 1024 * 50;
        File tempFile = null;
        ZipFile zipFile = null;
        try {
            tempFile = File.createTempFile(UUID.randomUUID().toString(), "zip");
            // The whole upload is copied to disk so the zip central directory can be read through
            // ZipFile.
            FileUtils.copyInputStreamToFile(in[0], tempFile);
            // The original stream was consumed by the copy; the caller receives this unread stream
            // over the temp copy.
            in[0] = new BufferedInputStream(Files.newInputStream(tempFile.toPath()));
            zipFile = new ZipFile(tempFile);
            Enumeration<ZipEntry> entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                long size = zipEntry.getSize();
                if (size >= byteCount) {
                    continue;
                }
                String fileName = zipEntry.getName();
                // One stream per entry; it is closed at the end of the loop body on the pass path,
                // and any left open on refusal or error are covered by ZipFile.closeQuietly.
                InputStream zipIn = zipFile.getInputStream(zipEntry);
                log.debug("zipEntry begin ---- fileName is " + fileName + " , zipEntry size is "
                        + size);
                // ddeService="cmd" 或 ddeService="calc"
                if ((!zipEntry.isDirectory()) && (fileName
                        .contains("xl/externalLinks/externalLink") && fileName.endsWith(".xml"))) {
                    // External link parts are read line by line; a DDE link whose service is cmd
                    // or calc refuses the whole file.
                    InputStreamReader reader = new InputStreamReader(zipIn, "UTF-8");
                    BufferedReader bufferedReader = new BufferedReader(reader);
                    String externalLinkFileContent;
                    while ((externalLinkFileContent = bufferedReader.readLine()) != null) {
                        if (externalLinkFileContent.contains("ddeService=\"cmd\"") || externalLinkFileContent.contains("ddeService=\"calc\"")) {
                            return FileCheckResult.commonRefuse();
                        }
                    }
                } else if ((!zipEntry.isDirectory()) && (
                        fileName.contains("xl/worksheets/sheet") && fileName.endsWith(".xml"))) {
                    // Worksheet parts are refused when a line holds a HYPERLINK formula or a
                    // volatile IMPORTXML formula, matched as literal XML text.
                    InputStreamReader reader = new InputStreamReader(zipIn, "UTF-8");
                    BufferedReader bufferedReader = new BufferedReader(reader);
                    String sheetFileContent;
                    while ((sheetFileContent = bufferedReader.readLine()) != null) {
                        //<f>HYPERLINK," <f ca="1">IMPORTXML
                        if (sheetFileContent.contains("<f>HYPERLINK") || sheetFileContent
                                .contains("<f ca=\"1\">IMPORTXML")) {
                            return FileCheckResult.commonRefuse();
                        }
                    }
                } else if ((!zipEntry.isDirectory()) && (fileName.equals("xl/workbook.xml"))) {
                    // The workbook part is refused when any line contains the onerror=alert( text.
                    InputStreamReader reader = new InputStreamReader(zipIn, "UTF-8");
                    BufferedReader bufferedReader = new BufferedReader(reader);
                    String sheetFileContent;
                    while ((sheetFileContent = bufferedReader.readLine()) != null) {
                        // onerror=alert(1)
                        if (sheetFileContent.contains("onerror=alert(")) {
                            return FileCheckResult.commonRefuse();
                        }
                    }
                }
                zipIn.close();
            }
            // Reached when no part matched a keyword; the verdict stays the pass set above.
            return fileCheckResult;
        } catch (Exception e) {
            // A package that cannot be opened or read is let through with a pass.
            log.error("checkExcelFile bufferedInputStream read excel error is ", e);
            return fileCheckResult;
        } finally {
            ZipFile.closeQuietly(zipFile);
            try {
                // The temp copy is deleted and the stream reset whatever the outcome; a failed
                // delete is only logged.
                if (tempFile != null) {
                    if (!tempFile.delete()) {
                        log.error("delete error");
                    }
                }
                in[0].reset();
            } catch (IOException e) {
                log.error("checkExcelFile bufferedInputStream reset error is ", e);
            }
        }
    }

    /**
     * Returns true when the stream does not begin with a zip entry, which covers plain csv text
     * and non-zip xls files. The caller must have marked the stream, because the finally block
     * resets it.
     */
    public static boolean isCsvOrXls(BufferedInputStream in) {
        try {
            ZipInputStream zipInputStream = new ZipInputStream(in);
            java.util.zip.ZipEntry nextEntry = zipInputStream.getNextEntry();
            // getNextEntry yields null when the first bytes are not a local zip entry header.
            return nextEntry == null;
        } catch (IOException e) {
            // A read error counts as a zip package, so the caller goes on to the zip path.
            log.warn("checkExcelFile bufferedInputStream isCsvOrXls error is ", e);
            return false;
        } finally {
            try {
                in.reset();
            } catch (IOException e) {
                log.error("checkExcelFile bufferedInputStream reset error is ", e);
            }
        }
    }

    /**
     * Scans the raw bytes as UTF-8 text in 5 MiB chunks (5,242,880 bytes), refusing on the first
     * chunk that checkCsvAndXlsFormula flags. It rewinds the stream to the mark set in
     * checkExcelFile.
     */
    private static FileCheckResult checkCsvAndXlsFile(BufferedInputStream in, String fileExt) {
        try {
            //csv 检查
            //每个字节块的大小
            int byteCount = 1024 * 1024 * 5;
            //当前字节块已读取的字节数
            int len = 0;
            //读取的字节块存放起来
            byte[] bufArr = new byte[byteCount];
            int readByte;
            // Single-byte reads come from the BufferedInputStream's buffer, not from the
            // underlying stream one call at a time.
            while ((readByte = in.read()) != -1) {
                bufArr[len] = (byte) readByte;
                ++len;
                if (len == byteCount) {
                    //每满byteCount个字节，校验一次并清空
                    String content = new String(bufArr, 0, len, StandardCharsets.UTF_8);
                    // A chunk is tested as soon as it fills, so a match can refuse before the rest
                    // of the file is read.
                    if (checkCsvAndXlsFormula(fileExt, content)) {
                        return FileCheckResult.commonRefuse();
                    }
                    // A fresh array is allocated per chunk, and len restarts at zero for the next
                    // one.
                    bufArr = new byte[byteCount];
                    len = 0;
                }
            }
            //校验剩余字节
            String content = new String(bufArr, 0, len, StandardCharsets.UTF_8);
            // The last partial chunk is tested too; an empty file yields an empty string, which
            // matches nothing and passes.
            if (checkCsvAndXlsFormula(fileExt, content)) {
                return FileCheckResult.commonRefuse();
            }
        } catch (Exception e) {
            // Read or decode errors let the file through.
            log.warn("checkExcelFile checkCsvFile error is ", e);
            return FileCheckResult.pass();
        } finally {
            try {
                in.reset();
            } catch (IOException e) {
                log.error("checkExcelFile bufferedInputStream reset error is ", e);
            }
        }
        return FileCheckResult.pass();
    }

    /**
     * The verdict depends only on fileExt and content; each pass over the list repeats the same
     * test, and the entry appears only in the xls debug log. Extensions other than xls and csv,
     * such as xlsx, always get false.
     */
    private static boolean checkCsvAndXlsFormula(String fileExt, String content) {
        for (String csvFormula : getCsvFormulaList()) {
            // xls content is matched case-sensitively against its keywords anywhere in the chunk,
            // with no cell splitting.
            if ("xls".equals(fileExt) && contentContainFormulaKeyForXls(content)) {
                log.debug("checkExcelFile .xls file contains csvFormula : " + csvFormula);
                return true;
            } else if ("csv".equals(fileExt)) {
                // csv needs a keyword somewhere in the chunk before any cell is examined;
                // otherwise the chunk passes at once.
                if (!contentContainFormulaKeyForCsv(content)) {
                    return false;
                }
                String[] cellValues;
                // Cells are split on commas only, so one line break does not start a new cell.
                // Example: "a,=HYPERLINK(x)" gives cells "a" and "=HYPERLINK(x)"; the second
                // starts with "=" and holds HYPERLINK, so the chunk is flagged.
                if (content.contains(",")) {
                    cellValues = content.split(",");
                } else {
                    cellValues = new String[]{content};
                }
                for (int i = 0; i < cellValues.length; i++) {
                    String cellValue = cellValues[i];
                    cellValue = NotPrintCharPattern.matcher((cellValue)).replaceAll("").trim();
                    // Only a cell whose first visible character is +, -, =, @ or < is treated as a
                    // formula; "note cmd" alone passes.
                    boolean startWithFormulaTag = cellValue.startsWith("+") || cellValue
                            .startsWith("-") || cellValue.startsWith("=") || cellValue.startsWith("@")
                            || cellValue.startsWith("<");
                    if (startWithFormulaTag) {
                        if (contentContainFormulaKeyForCsv(cellValue)) {
                            log.debug("checkExcelFile .csv file contains csvFormula : " + cellValue);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Case-sensitive keyword test used for xls chunks.
     */
    private static boolean contentContainFormulaKeyForXls(String content) {
        return content.contains("cmd") || content.contains("_PID_HLINKS") || content
                .contains("IMPORTXML") || content.contains("onerror=alert(");
    }

    private static boolean contentContainFormulaKeyForCsv(String content) {
        // CMD, HYPERLINK and IMPORTXML are matched in any letter case, while onerror=alert( is
        // matched against the original text.
        String contentUpperCase = content.toUpperCase();
        return contentUpperCase.contains("CMD") || contentUpperCase.contains("HYPERLINK")
                || contentUpperCase.contains("IMPORTXML") || content.contains("onerror=alert(");
    }

    private static List<String> getCsvFormulaList() {
        // Reads the tenant property "csv.formula.list" on each call.
        String csvFormulaString = SystemPropertyUtils
                .getProptyByTenant("csv.formula.list", RequestContext.get().getTenantId());
        // Works on a copy, so extra entries never accumulate in the static seed list.
        List<String> formulaList = new ArrayList<>(csvFormulaList);
        // Extra entries are added only when the value contains a comma; "a,b" adds "a" and "b",
        // while a single value such as "a" is ignored.
        if (csvFormulaString != null && csvFormulaString.contains(",")) {
            String[] csvFormulaArray = csvFormulaString.split(",");
            formulaList.addAll(Arrays.asList(csvFormulaArray));
        }
        return formulaList;
    }

    /**
     * Copies the archive to a temp file, hands the caller a stream over that copy through in[0],
     * and checks every entry with checkZipSubFiles. It also re-enters itself for nested archives,
     * reading the switches again each time.
     */
    private static FileCheckResult checkZipFile(BufferedInputStream[] in, String zipFileName) {
        Map<String, Object> securityParam = ServiceSvcFactory
                .getService(IParameterReaderService.class)
                .loadPublicParameterFromCache("bos_filesecurityparam");
        // The type check "compresssecurity" defaults to on through "check.file.zip" when no public
        // parameters exist; parseBoolean of a missing custom key gives false, so the bomb check
        // stays on.
        boolean checkZip = securityParam.size() == 0 ? SystemPropertyUtils
                .getBoolean(RequestContext.get().getTenantId(), "check.file.zip", Boolean.TRUE)
                : Boolean.parseBoolean(String.valueOf(securityParam.get("compresssecurity")));
        Map<String, String> customParameterFromCache = SystemParamServiceHelper
                .loadCustomParameterFromCache(new CustomParam());
        //开关设置默认值为false，如果存在，且为true，则不进行校验.不存在，或者存在为false，都进行校验。
        boolean closeBoomZipCheck = Boolean
                .parseBoolean(customParameterFromCache.get("CLOSE_BOOM_ZIP_CHECK"));
        // The archive is skipped only when both the entry type check and the bomb check are
        // switched off; either one alone still opens it.
        if (!checkZip && closeBoomZipCheck) {
            return FileCheckResult.pass();
        }
        File tempFile = null;
        ZipFile zipFile = null;
        try {
            tempFile = File.createTempFile(UUID.randomUUID().toString(), "zip");
            FileUtils.copyInputStreamToFile(in[0], tempFile);
            // The caller's original stream was consumed by the copy, so in[0] becomes a stream
            // over the temp copy.
            in[0] = new BufferedInputStream(new FileInputStream(tempFile));
            zipFile = new ZipFile(tempFile);
            // zipFileName is passed through unchanged, so refusals in nested archives still name
            // the top-level upload.
            FileCheckResult fileCheckResult = checkZipSubFiles(zipFile, zipFileName, checkZip,
                    closeBoomZipCheck);
            if (!fileCheckResult.isCheckReuslt()) {
                return fileCheckResult;
            }
        } catch (IOException e) {
            // An archive that cannot be copied or opened as a zip is let through.
            log.error("checkZipFile bufferedInputStream error is ", e);
            return FileCheckResult.pass();
        } finally {
            ZipFile.closeQuietly(zipFile);
            if (tempFile != null) {
                if (!tempFile.delete()) {
                    log.error("delete error");
                }
            }
            try {
                in[0].reset();
            } catch (IOException e) {
                log.error("checkPdfFile bufferedInputStream reset error is ", e);
            }
        }
        return FileCheckResult.pass();
    }

    /**
     * Walks each non-directory entry once. It applies the running compression-ratio test when the
     * bomb check is on, and the empty-entry, name and content type rules when checkZip is on. It
     * descends into entries whose extension is in the archive list.
     */
    private static FileCheckResult checkZipSubFiles(ZipFile zipFile, String zipFileName,
            boolean checkZip, boolean closeBoomZipCheck) throws IOException {
        long originalSize = 0;
        long compressedSize = 0;
        // 遍历zip所有文件 校验文件类型
        for (Enumeration<?> entries = zipFile.getEntries();
                //判断是否遍历完：如果没有，则循环
                entries.hasMoreElements(); ) {
            ZipEntry zipEntry = (ZipEntry) entries.nextElement();
            String zipSubFileName = zipEntry.getName();
            if (zipEntry.isDirectory()) {
                continue;
            }
            long zipEntrySize = zipEntry.getSize();
            if (!closeBoomZipCheck) {
                // Sizes accumulate across all entries and the ratio uses integer division.
                // Example: 1,000,000 bytes packed into 5,000 gives 200 and is refused, while
                // 500,000 into 5,000 gives exactly 100 and continues.
                if (zipEntrySize != 0) {
                    originalSize += zipEntrySize;
                    compressedSize += zipEntry.getCompressedSize();
                    boolean compressedRatio = originalSize / compressedSize > 100;
                    if (compressedRatio) {
                        log.debug("checkZipFile find zipboom : file originalSize is "
                                + originalSize + " , compressedSize is " + compressedSize);
                        return FileCheckResult.boomZipFileRefuse();
                    }
                }
            }
            if (checkZip) {
                // Any empty file inside the archive refuses the whole upload, with the entry named
                // in the message.
                if (zipEntrySize == 0) {
                    return FileCheckResult.zipEmptyFileRefuse(zipSubFileName);
                }

                // An entry of this size ends the scan with a pass, and entries after it are not
                // examined.
                if (zipEntrySize >= Integer.MAX_VALUE) {
                    return FileCheckResult.pass();
                }
                //获取压缩包中具体文件的IO流
                InputStream zipSubFileInputStream = zipFile.getInputStream(zipEntry);
                // 只需按文件头识别类型，缓冲区不必容纳整个文件
                int bufferSize = (int) Math.min(zipEntrySize + 1, 8192);
                // Only the file header is needed to identify the type. Example: a 100-byte entry
                // gets a 101-byte buffer, while a 1 MB entry gets 8192 bytes.
                BufferedInputStream bufferedZipSubFileInputStream = new BufferedInputStream(
                        zipSubFileInputStream, bufferSize);
                // The entry is checked by its own name and then by its detected type, with the
                // configured white list dropped for archive entries.
                FileCheckResult fileCheckResult = isForbidUpload(bufferedZipSubFileInputStream, null,
                        zipSubFileName, true);
                if (!fileCheckResult.isCheckReuslt()) {
                    return FileCheckResult
                            .zipSubFileRefuse(zipFileName, fileCheckResult.getRealFileName());
                }
                //如果是压缩包再进去校验一次
                String fileExt = zipSubFileName.substring(zipSubFileName.lastIndexOf(".") + 1);
                // The extension is taken as written, without lowercasing, and a matching entry is
                // scanned as an archive of its own through a new temp copy.
                if (zipFileTypeList.contains(fileExt)) {
                    fileCheckResult = checkZipFile(
                            new BufferedInputStream[]{bufferedZipSubFileInputStream}, zipFileName);
                    if (!fileCheckResult.isCheckReuslt()) {
                        return fileCheckResult;
                    }
                }
                // Entry streams are closed only after a pass; on refusal the caller's closeQuietly
                // on the ZipFile covers them.
                zipSubFileInputStream.close();
                bufferedZipSubFileInputStream.close();
            }
        }
        return FileCheckResult.pass();
    }

    /**
     * 根据文件扩展名判断是否禁止上传
     */
    public static FileCheckResult isForbidUpload(BufferedInputStream buffInputStream,
            List<String> controlWhiteTypeList, String fileName, boolean zipSubFile) {
        // Tests the name as given first, so a name on the forbidden list is refused without
        // reading the stream.
        FileCheckResult fileCheckResult = isForbidUpload(controlWhiteTypeList, fileName,
                zipSubFile);
        if (!fileCheckResult.isCheckReuslt()) {
            return fileCheckResult;
        }
        String[] splits = fileName.trim().split("\\.");
        // A name without an extension is allowed, matching the rule in the list check.
        if (splits.length < 2) {
            return FileCheckResult.pass();
        }
        //再根据真实文件扩展名判断一次
        try {
            // The name is rewritten to reflect the detected type, and a detection error lets the
            // file through.
            fileName = FileTypeUtil.getFileRealName(fileName, buffInputStream);
        } catch (IOException e) {
            log.error("FileTypeUtil.getFileRealName error : " + e);
            return FileCheckResult.pass();
        }
        // This sentinel name from getFileRealName marks content that cannot be accepted, so the
        // upload is refused outright.
        if ("errorfile.errorfile".equals(fileName)) {
            return FileCheckResult.refuse(ResManager
                    .loadKDString("禁止上传非法文件。", "AttachmentAction_18", "bos-webactions"));
        }
        // The same list rules are applied again, now to the extension of the detected type.
        return isForbidUpload(controlWhiteTypeList, fileName, zipSubFile);
    }

    /**
     * Applies the forbidden list first, then the white list, comparing the last extension of the
     * name case-insensitively. Example: "a.tar.gz" is judged as "gz".
     */
    private static FileCheckResult isForbidUpload(List<String> controlWhiteTypeList,
            String fileName, boolean zipSubFile) {
        List<String> forbiddenFileTpyeList = new ArrayList<>();
        List<String> whiteTypeList = new ArrayList<>();
        // Settings come from the attachment service; when the reply is not a map, both lists stay
        // empty and every extension is allowed.
        Object setting = DispatchServiceHelper
                .invokeBOSService("IAttachmentService", "getAttSetting");
        if (setting instanceof Map) {
            forbiddenFileTpyeList = (List<String>) ((Map<?, ?>) setting).get("forbidfiletype");
            whiteTypeList = ((Map<?, ?>) setting).get("whitelist") != null ?
                    (List<String>) ((Map<?, ?>) setting).get("whitelist") : new ArrayList<>();
        }
        //有配置白名单后，文件扩展名如果是配置白名单的交集，就不屏蔽
        if (CollectionUtils.isNotEmpty(controlWhiteTypeList)) {
            // Narrows the configured white list to the caller's. Example: configured [pdf, png]
            // with caller [png, jpg] leaves [png], while caller [jpg] has no overlap and falls
            // back to [jpg].
            whiteTypeList.retainAll(controlWhiteTypeList);
            if (whiteTypeList.isEmpty()) {
                whiteTypeList = controlWhiteTypeList;
            }
        }
        // Archive entries ignore every white list, so only the forbidden list can refuse them.
        if (zipSubFile) {
            whiteTypeList = new ArrayList<>();
        }
        String[] splits = fileName.trim().split("\\.");
        if (splits.length < 2) {
            return FileCheckResult.pass();
        }
        String fileType = splits[splits.length - 1];
        long occurCounts = forbiddenFileTpyeList.stream().filter(s -> s.equalsIgnoreCase(fileType))
                .count();
        boolean enableUplod = false;
        // A forbidden extension is always refused. Otherwise an empty white list allows
        // everything, and a non-empty one allows only listed extensions.
        if (occurCounts == 0) {
            if (whiteTypeList.isEmpty()) {
                enableUplod = true;
            } else {
                enableUplod =
                        whiteTypeList.stream().filter(s -> s.equalsIgnoreCase(fileType)).count()
                                > 0;
            }
        }
        if (!enableUplod) {
            return FileCheckResult.forbidTypeRefuse(fileName);
        }
        return FileCheckResult.pass();
    }


    /**
     * Runs only when the tenant property "check.file.picture" is on and the name ends in a
     * supported picture extension; in all other cases the same stream is returned.
     */
    public static InputStream addSecurityWaterMark(String fileName,
            InputStream inputStream) throws IOException {
        log.debug("before cache.saveAsUrl InputStream.available() "
                + inputStream.available());
        Boolean checkPic = SystemPropertyUtils
                .getBoolean(RequestContext.get().getTenantId(), "check.file.picture", Boolean.FALSE);
        if (!checkPic) {
            return inputStream;
        }
        if (!fileName.contains(".")) {
            return inputStream;
        }
        String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
        fileExt = fileExt.toLowerCase(Locale.ENGLISH);

        if (!supportPicTypeList.contains(fileExt)) {
            return inputStream;
        }
        // 添加安全保护图片水印
        WatermarkService watermarkService = new WatermarkService();
        WatermarkParameter.Builder builder = new WatermarkParameter.Builder(1,
                ResManager.loadKDString("安全水印", "WaterMarker_1",
                        "bos-attachment"));
        // Styling values for the watermark passed to WatermarkService, with text loaded from the
        // resource key WaterMarker_1.
        WatermarkParameter watermarkParameter = builder.setColor(Color.BLACK)
                .setAlpha(0.0f)
                .setSize(12)
                .setRotation(0)
                .setPosition("")
                .build();

        // WatermarkService takes and returns the image through this map, keyed by the
        // PreviewParams names, with the status preset to success.
        Map<String, Object> result = new HashMap<>(16);
        result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.SUCCESS.getEnumName());
        result.put(PreviewParams.RESULT.getEnumName(), inputStream);
        try {
            // A watermark failure is only logged, and the upload continues with whatever stream
            // the map then holds.
            watermarkService.addWatermark(result, fileName, watermarkParameter);
        } catch (Exception e) {
            log.error(e);
        }
        // Returns the RESULT entry after the call; it is the original stream unless addWatermark
        // replaced it.
        return (InputStream) result.get(PreviewParams.RESULT.getEnumName());
    }
}
