/*
 * Sends a file to the browser either encrypted in place (docx, pptx, xlsx) or packed into a
 * password-protected zip, and builds encrypted zips for batch downloads. encryptDownLoad sets the
 * download headers and opens the source from the given stream, the temp-file cache or the
 * attachment service. It optionally watermarks the file, then writes either the encrypted document
 * or a zip built in a temporary directory, which it empties and deletes afterwards.
 * batchDownloadEncrypt walks a BatchDownloadRequest tree of files and directories, copying each
 * file locally and adding it to the caller's zip under its folder path. Passwords arrive encoded
 * and pass through decryptPassWord before use.
 */
package kd.bos.web.actions.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.watermark.common.WaterMarkKit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.svc.util.FileHandlerUtil;
import kd.bos.util.EncryptUtils;
import kd.bos.util.SecurityUtils;
import kd.bos.zip.ZipFile;
import kd.bos.zip.exception.ZipException;
import kd.bos.zip.model.ZipParameters;
import kd.bos.zip.model.enums.CompressionLevel;
import kd.bos.zip.model.enums.CompressionMethod;
import kd.bos.zip.model.enums.EncryptionMethod;

import org.apache.commons.io.FilenameUtils;

/**
 *	文件加密下载用工具类（或者文件加密后打成zip下载）
 */
public class EncryptDownloadUtil {

    private static final Log log = LogFactory.getLog(EncryptDownloadUtil.class);

    static final byte[] buffer = new byte[8192];
    private static final String USER_AGENT = "USER-AGENT";
    private static final String CONTENT_DISPOSITION = "Content-Disposition";
    private static final String UTF_8 = "UTF-8";
    private static final String ANDROID = "Android";
    private static final String ATTACHMENT_FILENAME = "attachment;filename=\"";
    /**
     * RFC 5987 header form: after the two single quotes the name is percent-encoded UTF-8, e.g.
     * attachment;filename*=UTF-8''a%20b.zip.
     */
    private static final String ATTACHMENT_FILENAME_UTF8 = "attachment;filename*=" + UTF_8 + "''";
    private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
    private static final String BOS_SVC_COMMON = "bos-svc-common";
    /**
     * Extensions that are encrypted as documents without zipping; packZip matches them ignoring
     * case.
     */
    private static final String[] ENCRYPT_DIRECT = {"docx", "pptx", "xlsx"};
    /**
     * Appended to the URL in the exception message when a batch file fails to download.
     */
    public static final String ERROR = "error";

    
    /**
     * 加密文件下载
     * 
     * @param request
     * @param response
     * @param url
     * @param fileName
     * @param password
     * @param originFileIn
     * @throws IOException
     */
    public static void encryptDownLoad(HttpServletRequest request, HttpServletResponse response, String url,
        String fileName, String password, InputStream originFileIn) throws IOException {

        BufferedInputStream in = null;
        OutputStream out = null;
        String downloadName = fileName;
        String zipForLocalUrl = null;
       
        // A separate directory for this call; the finally block deletes its files and the
        // directory itself.
        File saveDir = FileHandlerUtil.createSaveDir("encrypt");
        
        // 是否需要打包成加密zip
        boolean packZip = packZip(fileName);
        // Zip downloads keep the base name, e.g. "report.pdf" becomes "report.zip" and a name
        // without a dot, "readme", becomes "readme.zip".
        if (packZip) {
            int dotIndex = fileName.lastIndexOf(".");
            downloadName = (dotIndex >= 0 ? fileName.substring(0, dotIndex) : fileName) + ".zip";
        }
        // Headers are set before the output stream is opened, so they are in place before any body
        // bytes go out.
        setResponse(request, response, downloadName);
        try {
            // A stream supplied by the caller takes priority; url is read only when it is null,
            // from the temp-file cache for temp-file download links and from the attachment
            // service otherwise.
            if (null == originFileIn) {
                if (url.contains("tempfile/download.do?configKey")) {
                    TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                    originFileIn = cache.getInputStream(url);
                } else {
                    originFileIn = FileServiceFactory.getAttachmentFileService().getInputStream(url);
                }
            }
            // The watermark is applied before encryption, so it ends up inside the protected
            // output.
            boolean isAddDownloadWaterMark = WaterMarkKit.isAddDownloadWaterMark(fileName, request);
            if (isAddDownloadWaterMark) {
                // 文件流添加水印
                originFileIn = WaterMarkKit.addWaterMark(request, fileName, originFileIn);
            }
            out = response.getOutputStream();
            // Decoded once here; the zip branch therefore passes passwordEncrypt=false so the
            // password is not decoded a second time.
            String decryptPassword = decryptPassWord(password);
            if (!packZip) {
                //加密文件
                PrivacyCenterServiceHelper.buildEncryptDoc(originFileIn,out, decryptPassword);
                out.flush();
            } else {
                //缓存到本地路径
                FileHandlerUtil.flushToLocal(fileName, "", originFileIn,saveDir, false);
                //加密压缩
                zipForLocalUrl = createZipForEncrypt(downloadName,saveDir, decryptPassword, false);
                in = new BufferedInputStream(Files.newInputStream(new File(FilenameUtils.getFullPath(SecurityUtils.normalize(zipForLocalUrl)),
                   FilenameUtils.getName(SecurityUtils.normalize(zipForLocalUrl))).toPath()));
                byte[] readBuffer = new byte[8192];
                int len;
                while ((len = in.read(readBuffer)) != -1) {
                    out.write(readBuffer, 0, len);
                }
                out.flush();
            }
        } catch (Exception e) {
            log.error(e);
            // 失败不能以成功应答：未提交时置错误状态，并交调用方处理
            if (!response.isCommitted()) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            throw e;
        } finally {
            FileSecurityUtil.safeClose(out);
            FileSecurityUtil.safeClose(in);
            FileSecurityUtil.safeClose(originFileIn);
           
            //删除缓存本地文件
            File[] tempFiles = saveDir.listFiles();
            if (null != tempFiles) {
                for (File dirFile : tempFiles) {
                    FileSecurityUtil.safeDeleteFile(dirFile);
                }
            }
            FileSecurityUtil.safeDeleteFile(saveDir);
            //删除临时压缩文件
            if (null != zipForLocalUrl) {
                FileSecurityUtil.safeDeleteFile(new File(FilenameUtils.getFullPath(SecurityUtils.normalize(zipForLocalUrl)),
                    FilenameUtils.getName(SecurityUtils.normalize(zipForLocalUrl))));     
            }
        }
    }

    /**
     *	 加密压缩
     * @param fileName 下载的文件名
     * @param saveDir 
     * @param password 加密密码
     * @param passwordEncrypt 是否需要进行解密
     * @return
     */
    public static String createZipForEncrypt(String fileName,File saveDir,String password, boolean passwordEncrypt) {
       
        // A null listing (the directory could not be read) and an empty directory both raise the
        // same business error.
        File[] files = saveDir.listFiles();
        if (files == null || files.length == 0) {
            throw new KDBizException(ResManager.loadKDString("本地缓存目录里没有文件","FileHandlerUtil_3", BOS_SVC_COMMON, new Object[0]));
        }
        File tempZipFile;
        // DEFLATE at normal level with standard zip encryption, applied to every added file.
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(CompressionMethod.DEFLATE);
        parameters.setCompressionLevel(CompressionLevel.NORMAL);
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        String decryptPassword;
        try {
            decryptPassword = password;
            // When passwordEncrypt is true the password is still in its encoded form and is
            // decoded first.
            if (passwordEncrypt) {
                decryptPassword = decryptPassWord(password);
            }
            tempZipFile = FileHandlerUtil.createTempZipFile(fileName);
            ZipFile zipFile = new ZipFile(tempZipFile,decryptPassword.toCharArray());
            // Entry names in the archive are written in the GBK charset.
            zipFile.setCharset(Charset.forName("GBK"));
            // Each file is added at the archive root under its own name.
            for (File file : files) {
                zipFile.addFile(file,parameters);
            }
        } catch (Exception e) {
            // Any failure, including a password-decoding error, is wrapped in a KDException whose
            // message carries the cause's message.
            throw new KDException(e, new ErrorCode("",
                String.format(ResManager.loadKDString("生成压缩包失败：%s","FileHandlerUtil_4", BOS_SVC_COMMON, new Object[0]), e.getMessage())));
        }
        // Returns the zip's absolute path; the caller opens it and must delete it.
        return tempZipFile.getAbsolutePath();
    }

    /**
     * 批量下载加密
     * @param request
     * @param tempFile
     * @param password
     */
    public static void batchDownloadEncrypt(BatchDownloadRequest request, File tempFile, String password) {
        
        if (null == tempFile) {
            throw new KDBizException("temp file is null");
        }
        // Each downloaded file is copied here before it is added to the zip; the finally block
        // deletes those copies.
        File saveDir = FileHandlerUtil.createSaveDir("encrypt_batch");
        try {
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(CompressionMethod.DEFLATE);
            parameters.setCompressionLevel(CompressionLevel.NORMAL);
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
            // Decoded before the archive is opened, because the zip is created with the plain
            // password.
            password = decryptPassWord(password);
            // tempFile is the target archive supplied by the caller, which also owns it
            // afterwards.
            ZipFile zipFile = new ZipFile(tempFile,password.toCharArray());
            zipFile.setCharset(Charset.forName("GBK"));
            // Root-level files are added first with an empty path, then each directory tree
            // recursively.
            filesZip(request.getFiles(), "", saveDir, zipFile, parameters);
            DirsZip(request.getDirs(), "", saveDir, zipFile, parameters);
        } catch (Exception e) {
            // Any failure is logged and replaced by a generic business error; the cause appears
            // only in the log.
            log.error(e);
            throw new KDBizException("file package error");
        }finally{
            File[] tempFiles = saveDir.listFiles();
            if (null != tempFiles) {
                for (File dirFile : tempFiles) {
                    FileSecurityUtil.safeDeleteFile(dirFile);
                }
            }
        }
    }

    private static void setResponse(HttpServletRequest request, HttpServletResponse response,String fileName) throws UnsupportedEncodingException {
        // Android user agents get a quoted, percent-encoded filename; all others get the filename*
        // form.
        String userAgent = request.getHeader(USER_AGENT);
        response.setCharacterEncoding(UTF_8);
        response.setContentType(APPLICATION_OCTET_STREAM);

        // The name passes through getSecurityHeader before it is encoded.
        fileName = FileSecurityUtil.getSecurityHeader(fileName);
        if (StringUtils.isNotBlank(userAgent) && userAgent.contains(ANDROID)) {
            // URLEncoder turns spaces into "+", which browsers do not decode in headers, so they
            // become %20, e.g. "a b.zip" becomes "a%20b.zip".
            response.setHeader(CONTENT_DISPOSITION,ATTACHMENT_FILENAME + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+","%20") + "\"");
        } else {
            // 使用带编码声明的filename*格式
            response.setHeader(CONTENT_DISPOSITION,ATTACHMENT_FILENAME_UTF8 + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+","%20"));
        }
    }

    private static boolean packZip(String fileName) {
        // The text after the last dot is compared, e.g. "Plan.DOCX" yields false (direct
        // encryption), while "data.csv" and "a.tar.gz" (extension "gz") yield true; a name without
        // a dot is compared whole.
        String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
        for (String type : ENCRYPT_DIRECT) {
            if (fileExt.equalsIgnoreCase(type)) {
                return false;
            }
        }
        return true;
    }
    
    private static void DirsZip(BatchDownloadRequest.Dir[] dirs, String path, File saveDir, ZipFile zipFile , ZipParameters parameters)
        throws ZipException {
        if (dirs != null) {
            for (BatchDownloadRequest.Dir dir : dirs) {
                simpleDirZip(dir, path, saveDir, zipFile, parameters);
            }
        }
    }

    private static void simpleDirZip(BatchDownloadRequest.Dir dir, String path, File saveDir, ZipFile zipFile,ZipParameters parameters) throws ZipException {
        String dirname = dir.getName();
        // Builds the folder path inside the zip, e.g. "" plus "docs" gives "docs" and "docs" plus
        // "img" gives "docs/img", and recurses into subdirectories with it.
        String dirInZip = "".equals(path) ? dirname : path + "/" + dirname;
        filesZip(dir.getFiles(), dirInZip, saveDir, zipFile, parameters);
        DirsZip(dir.getDirs(),dirInZip,saveDir, zipFile, parameters);
    }
   
    private static void filesZip(BatchDownloadRequest.File[] files, String path, File saveDir,ZipFile zipFile, ZipParameters parameters)
        throws ZipException {
        if (files != null) {
            for (BatchDownloadRequest.File file : files) {
                // Null entries in the file array are skipped.
                if (file != null) {
                    packFile2TempDir(file, path, saveDir, zipFile,parameters);
                }
            }
        }
    }
    
    private static void packFile2TempDir(BatchDownloadRequest.File file, String path, File saveDir,ZipFile zipFile, ZipParameters parameters) {
        String url = file.getUrl();
        String entryName = file.getName();
        InputStream originFileIn = null;
        try {
            originFileIn = FileServiceFactory.getAttachmentFileService().getInputStream(url);
            // The attachment is copied into saveDir under its entry name, and that local copy is
            // what gets zipped.
            String filepath = FileHandlerUtil.flushToLocal(entryName, "" , originFileIn, saveDir,false);
            if (kd.bos.util.StringUtils.isNotEmpty(path)) {
                // parameters is shared across calls, so the folder is set just before each
                // non-root add; root files are added before any directory sets it.
                parameters.setRootFolderNameInZip(path);
            }
            zipFile.addFile(new File(FilenameUtils.getFullPath(SecurityUtils.normalize(filepath)),FilenameUtils.getName(SecurityUtils.normalize(filepath))),parameters);            
        } catch (Exception e) {
            // Errors are wrapped with the download-failed code and the URL followed by "error".
            throw new KDException(e, BosErrorCode.downloadFailed,url + ERROR);
        } finally {
            // Only the source stream is closed here; the local copy stays until
            // batchDownloadEncrypt's finally block.
            FileSecurityUtil.safeClose(originFileIn);
        }
                
    }


    private static String decryptPassWord(String password) {

        String decryptPassword;
        // 解密密码，向前兼容以前的解密方式
        try {
            // First URL-decodes and then decrypts; if either step throws, the raw value is
            // decrypted instead, and a failure there propagates to the caller.
            decryptPassword = EncryptUtils.decrypt(null, URLDecoder.decode(password, "utf-8"));
        } catch (Exception e) {
            log.error("decryptPassword failed：", e);
            decryptPassword = EncryptUtils.decrypt(null, password);
        }
        return decryptPassword;
    }

}
