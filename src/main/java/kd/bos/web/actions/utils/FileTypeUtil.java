/*
 * Identifies a file's real type from its leading bytes and renames uploads whose extension
 * disagrees with it. A static table maps uppercase hex signatures of 4, 3 or 2 bytes to
 * comma-separated extension lists. A second static block applies overrides from a system-database
 * table, then builds the list of all known extensions. getFileRealName checks that list and calls
 * getFileType, which peeks at the first four bytes through getFileHeader and bytesToHexString
 * without consuming the stream, then picks one extension. Separate helpers copy a stream into
 * memory and probe a content type from a file name.
 */
package kd.bos.web.actions.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;

public class FileTypeUtil {

	private static Log log = LogFactory.getLog(FileTypeUtil.class);
	
    /**
     * Signature table: each key is the uppercase hex of a file's first bytes (8, 6 or 4 hex
     * digits), and each value is a comma-separated extension list whose first entry is the default
     * choice; an empty value marks a file to reject.
     */
    private final static HashMap<String, String> mFileTypes = new HashMap<>(16);
    /**
     * Every extension found in the mFileTypes values after database overrides, possibly with
     * duplicates; getFileRealName only checks files whose extension is in this list or is txt.
     */
    private static List<String> presetExtList = new ArrayList<>(10);
    private final static String T_BAS_FILETYPE_MAGICNUM = "t_bas_filetype_magicnum";
    private final static String ROUTE_KEY_SYS = "sys";

    static {//预设了部分常用文件的类型
        mFileTypes.put("25215053", "ps,eps");//文件签名验证：ps、eps
        mFileTypes.put("89504E47", "png");//文件签名验证：png
        mFileTypes.put("5B6D6169", "ini");//文件签名验证：ini
        mFileTypes.put("AC9EBD8F", "qdf");//文件签名验证：qdf
        mFileTypes.put("47494638", "gif");//文件签名验证：gif
        mFileTypes.put("41433130", "dwg");//Auto CAD图形
        mFileTypes.put("44656C69", "eml");//MIME e-mail files
        mFileTypes.put("000001BA", "mpg");
        mFileTypes.put("00001A00", "wk4,wk3");
        mFileTypes.put("6D6F6F76", "mov");//Quicktime movie
        mFileTypes.put("504B0304", "jar,doc,docx,xlsx,zip,ppt,pptx,war,xls,pdf,boq");//ZIP，JAR，APK，Open XML Format
        mFileTypes.put("2E524D46", "rm,rmvb");//Real media file
        mFileTypes.put("FFD8FF", "jpg"); //JPEG with JFIF,Exif and other extensions
        mFileTypes.put("2E7261FD", "ram"); //Real Audio Meta file
        mFileTypes.put("E3828596", "pwl");
        mFileTypes.put("57415645", "wav");//波形声音文件
        mFileTypes.put("3026B275", "asf"); //ASF记录流格式文件
        mFileTypes.put("49545346", "chm");//ms windows help file
        mFileTypes.put("FF575043", "wpb");
        mFileTypes.put("CFAD12FE", "dbx");//Outlook Express 邮件仓库文件
        mFileTypes.put("49492A00", "tif,tiff,dcx"); //tiff文件
        mFileTypes.put("2142444E", "pst");//Outlook个人信息存储文件
        mFileTypes.put("45860000", "qbb");//Quicken 仓库文件
        mFileTypes.put("41564920",  "avi");//audio video interleaved file
        mFileTypes.put("696B2E71", "js");//javaScript Source File
        mFileTypes.put("2877696E", "js");//javaScript Source File
        mFileTypes.put("3C21444F", "html"); //HTML document
        mFileTypes.put("53520100", "sly");
        mFileTypes.put("D0CF11E0", "doc,docx,xls,xlsx,ppt,pptx"); //MS Office 文档
        mFileTypes.put("576F7264", "lwp");//Lotus AmiPro document files
        mFileTypes.put("49443303", "mp3");//MP3
        mFileTypes.put("25504446", "pdf");//Adobe Acrobat pdf 文档
        mFileTypes.put("00000020", "mp4");//mp4
        mFileTypes.put("7F454C46", "elf");
        mFileTypes.put("7061636B", "java");
        mFileTypes.put("60EA",  "arj"); //ARJ-compressed archive
        mFileTypes.put("7B5C7274", "rtf");//rtf (rich text format)文档
        mFileTypes.put("38425053", "psd");//Adobe Photoshop image(psd)
        mFileTypes.put("464C5601", "flv"); //FLV
        mFileTypes.put("1F8B08", "gz");
        mFileTypes.put("6431303A", "torrent");//tracker文件，从BT等下载工具下载的文件
        mFileTypes.put("48544D4C",  "css");  //css文件
        mFileTypes.put("20006040",  "wk1"); //Lotus 1-2-3 spreadsheet file  
        mFileTypes.put("40656368",  "bat"); //@echo 
        mFileTypes.put("40456368",  "bat");
        mFileTypes.put("494E5345",  "sql"); //INSERT INTO
        mFileTypes.put("4D5A9000",  "exe"); //MZ
        mFileTypes.put("4D5A5000",  "exe"); //MZ 
        mFileTypes.put("4D546864",  "mid");   //midi
        mFileTypes.put("CAFEBABE", "class"); //java 
        // Appends to the list already stored for this key instead of replacing it, so the entry
        // ends as doc,docx,xls,xlsx,ppt,pptx,wps,vsd.
        mFileTypes.merge("D0CF11E0", "wps,vsd", (types, more) -> types + "," + more); 
        mFileTypes.put("52617221",  "rar,arar");  //rar 文件
        // Six-digit key, reached only through the prefix fallback in getFileType when the full
        // eight-digit header is not itself a key.
        mFileTypes.put("D0CF11",  "ole2"); 
        mFileTypes.put("EFBBBF3C",  "xml");  
        mFileTypes.put("5374616E",  "mdb");  //accessdb数据库文件
        mFileTypes.put("4D616E69",  "mf");  
        mFileTypes.put("308203C9",  "cer"); 
        mFileTypes.put("3C68746D",  "html,doc");
        mFileTypes.put("23212F75",  "py");
        mFileTypes.put("44435301", "asp"); //asp
        mFileTypes.put("00010000", "ttf"); //TTF file  
        mFileTypes.put("424D5218",  "dib,pcx,bmp");  //bmp文件
        mFileTypes.put("2F2A2A0A", "java");//java 文件 
        mFileTypes.put("3C254020", "jsp,aspx,doc");//jsp 文件
        mFileTypes.put("3C3F786D", "xml,jmx");//xml 文件
        mFileTypes.put("E4BDA0E6", "jar"); //java 程序包 
        mFileTypes.put("23204143",  "crt");
        mFileTypes.put("2D2D2D2D",  "cer,sql,pem"); 
        mFileTypes.put("30820AC8",  "p12"); 
        mFileTypes.put("7B22636F",  "json");  //json 文件
        mFileTypes.put("4A616D65",  "csv"); 
        mFileTypes.put("5B4D616E",  "cfg"); 
        mFileTypes.put("FFD8FFE0", "jpeg,jpg,pcx,tga,ppt");  //jpeg
        mFileTypes.put("74746366",  "ttc"); //ttcf
        mFileTypes.put("3C3F7068",  "php");// php 文件 
        mFileTypes.put("093CB99C",  "log"); //log文件
        mFileTypes.put("6578706F",  "bash,sh");//bash/sh 文件
        mFileTypes.put("00000014",  "mp4");//mp4 文件
        mFileTypes.put("420D0D0A",  "pyc");//pyc 文件
        mFileTypes.put("00000000",  "");//文件头全为零时视为错误文件
    }

    static {
        // Collects each row's header (column 1) and extension list (column 2); when a header
        // repeats, the last row read wins.
        ResultSetHandler<Map<String, String>> fileTypeMagicRs = new ResultSetHandler() {

            @SneakyThrows
            public Map<String, String> handle(ResultSet rs) {
                Map<String, String> fileTypeMagicNumMap = new HashMap<String, String>(8);
                while (rs.next()) {
                    String fileHead = rs.getString(1);
                    String fileTypeStr = rs.getString(2);
                    fileTypeMagicNumMap.put(fileHead, fileTypeStr);
                }
                return fileTypeMagicNumMap;
            }
        };
        try {
            // The override table is optional; when it is absent the presets stand unchanged.
            boolean tableExist = DB.exitsTable(new DBRoute(ROUTE_KEY_SYS), T_BAS_FILETYPE_MAGICNUM);
            if (tableExist) {
                Map<String, String> fileTypeMagicNumMap =
                        DB.query(new DBRoute(ROUTE_KEY_SYS), "select ffileheader,ffiletypes from " + T_BAS_FILETYPE_MAGICNUM, fileTypeMagicRs);
                // 值为"NULL"的文件头从预设中移除，其余覆盖或补充预设
                for (Map.Entry<String, String> fileTypeMagicNumMapEntry : fileTypeMagicNumMap.entrySet()) {
                    if ((fileTypeMagicNumMapEntry.getValue()).equals("NULL")) {
                        mFileTypes.remove(fileTypeMagicNumMapEntry.getKey());
                    } else mFileTypes.put(fileTypeMagicNumMapEntry.getKey(), fileTypeMagicNumMapEntry.getValue());
                }
            }
        } catch (Exception e) {
            // A failure here is only logged, so the class still loads with the presets plus
            // whatever overrides were applied before the failure.
            log.error("[附件类型工具类初始化异常：]" + e);
        }

        // Built after the overrides, so removed headers drop their extensions and added headers
        // contribute theirs.
        for (Map.Entry<String, String> fileType : mFileTypes.entrySet()) {
            String extString = fileType.getValue();
            if (extString.contains(",")) {
                presetExtList.addAll(Arrays.asList(extString.split(",")));
            } else presetExtList.add(extString);
        }
    }


    /**
     * Returns fileName with its extension replaced by the one the stream's signature implies.
     * Names whose lowercase extension is neither known nor txt come back untouched, as do streams
     * with no recognised header; an empty type gives errorfile.errorfile. When the type is a list,
     * the current extension wins if it is listed, otherwise the first entry is used. For example,
     * report.xls with header 504B0304 stays report.xls, while notes.txt with the same header
     * becomes notes.jar.
     */
    public static String getFileRealName(String fileName, BufferedInputStream buffInputStream) throws IOException {

        String extOld = fileName.substring(fileName.lastIndexOf('.') + 1);
        extOld = extOld.toLowerCase();
        if (!presetExtList.contains(extOld) && !StringUtils.endsWithIgnoreCase(extOld, "txt")) {
            return fileName;
        }
        String extNew = getFileType(buffInputStream);
        if (extNew == null) {
            return fileName;
        } else if (extNew.equals("")) {
            return "errorfile.errorfile";
        } else {
            if (extNew.contains(",")) {
                String[] extArray = extNew.split(",");
                List<String> extList = Arrays.asList(extArray);
                for (String ext : extList) {
                    if (ext.equalsIgnoreCase(extOld)) {
                        extNew = extOld;
                        break;
                    }
                }
                // When the old extension matched, extNew already holds it with no comma, so this
                // keeps it; otherwise it takes the list's first entry.
                extNew = extNew.split(",")[0];
            }
            return fileName.substring(0, fileName.lastIndexOf('.')) + "." + extNew;
        }
    }


    /**
     * Looks up the four-byte header, then its first 6 and then 4 hex digits, and returns the first
     * hit or null. For example, FFD8FFE1 is not a key but FFD8FF is, so the result is jpg. A
     * stream shorter than four bytes gives a shorter header, which is looked up directly.
     */
    public static String getFileType(BufferedInputStream buffInputStream) throws IOException {
        String fileHeader = getFileHeader(buffInputStream, 4);
        String fileType = mFileTypes.get(fileHeader);
        // 预设中也有6位、4位的文件头（如jpg、gz、arj），按前缀再查
        for (int len = 6; fileType == null && fileHeader != null && len >= 4; len -= 2) {
            // The length guard skips a prefix that equals the whole header, since that was already
            // tried.
            fileType = fileHeader.length() > len ? mFileTypes.get(fileHeader.substring(0, len)) : null;
        }
        return fileType;
    }

    /**
     * Returns the uppercase hex of up to byteCount leading bytes without consuming them. It
     * returns null for an empty stream, or for any read error, which is logged.
     */
    public static String getFileHeader(BufferedInputStream buffInputStream, int byteCount) throws IOException {
        String value = null;
        byte[] b;
        try {
            b = new byte[byteCount];
            // mark and reset restore the position so the caller can still read the whole stream;
            // the read limit equals byteCount, so the mark stays valid across the read.
            buffInputStream.mark(byteCount);
            int len = IOUtils.read(buffInputStream, b);
            buffInputStream.reset();
            // copyOf trims the array to the bytes actually read; reading zero bytes makes
            // bytesToHexString return null.
            value = bytesToHexString(Arrays.copyOf(b, len));
        } catch (Exception e) {
            log.error("获取文件路径失败",e);
        }
        return value;

    }

    /**
     * Reads input to its end into memory in 1 KB chunks and returns the buffer, leaving input
     * open, so the content can be re-read from the returned bytes.
     */
    public static ByteArrayOutputStream cloneInputStream(InputStream input) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = input.read(buffer)) > -1) {
            baos.write(buffer, 0, len);
        }
        baos.flush();
        return baos;
    }

    private static String bytesToHexString(byte[] src) {
        StringBuilder builder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        for (byte aSrc : src) {
            // Masking with 0xFF avoids sign extension, and single digits are zero-padded: byte
            // 0x0A gives 0A and byte -1 gives FF.
            String hv = Integer.toHexString(aSrc & 0xFF).toUpperCase();
            if (hv.length() < 2) {
                builder.append(0);
            }
            builder.append(hv);
        }
        return builder.toString();
    }

    /**
     * Guesses a MIME type from the name using the platform's file type detectors; returns null
     * when the type cannot be determined or probing throws IOException.
     */
    public static String getContentType(String filename) {
        String type = null;
        Path path = Paths.get(filename);
        try {
            type = Files.probeContentType(path);
        } catch (IOException e) {
            log.error("获取文件ContentType失败,err:" + e);
            return type;
        }
        return type;
    }

    /**
     * Exposes the live table, not a copy; changes made through it affect getFileType but do not
     * update presetExtList.
     */
    public static Map<String, String> getMFileTypes() {
        return mFileTypes;
    }

}
