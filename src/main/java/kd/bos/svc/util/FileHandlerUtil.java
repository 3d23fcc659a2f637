/*
 * Manages local scratch files under the JVM temp directory. createSaveDir makes a uniquely named
 * directory, and flushToLocal copies streams into it, optionally into subfolders.
 * createZipForLocal then packs the directory's contents into a uniquely named zip in the temp
 * directory and can delete the sources. Directory-creation failures become KDBizException, and
 * stream or zip I/O failures become KDException, both with localized messages. The caller owns the
 * directory and the zip and must delete them.
 */
package kd.bos.svc.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 本地临时文件处理：建临时目录，把文件流写到本地，把目录里的文件打成 zip。
 */
public class FileHandlerUtil {

    private static final Log log = LogFactory.getLog(FileHandlerUtil.class);

    private static final String BOS_SVC_COMMON = "bos-svc-common";

    /**
     * zip 里文件名的编码，与加密压缩包一致
     */
    private static final Charset ZIP_CHARSET = Charset.forName("GBK");

    private FileHandlerUtil() {
    }

    /**
     * 在系统临时目录下新建一个专用目录
     *
     * @param name 用途，作为目录名前缀
     * @return 新目录（名为 用途_随机串），用完由调用方删除
     */
    public static File createSaveDir(String name) {
        // FilenameUtils.getName keeps only the text after the last slash or backslash, so "a/../b"
        // becomes "b" and the directory stays directly under the temp directory. A blank name
        // falls back to "file", and "export" gives export_ followed by 32 hex characters.
        String dirName = FilenameUtils.getName(StringUtils.isBlank(name) ? "file" : name) + "_"
                + UUID.randomUUID().toString().replace("-", "");
        File dir = new File(System.getProperty("java.io.tmpdir"), dirName);
        // mkdirs also returns false when the directory already exists. The random suffix makes a
        // clash practically impossible, so false is treated as a creation failure.
        if (!dir.mkdirs()) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("创建本地缓存目录失败：%s", "FileHandlerUtil_1", BOS_SVC_COMMON),
                    dir.getAbsolutePath()));
        }
        return dir;
    }

    /**
     * 把文件流写到本地目录；流读完后关闭
     *
     * @param fileName 文件名（只取名字部分）
     * @param subPath  目录下的子目录，为空时直接写在目录下
     * @param in       文件流
     * @param dir      目录
     * @param append   文件已存在时是否追加，false 为覆盖
     * @return 本地文件的完整路径
     */
    public static String flushToLocal(String fileName, String subPath, InputStream in, File dir, boolean append) {
        // normalize collapses . and .. segments, so "a/./b/../c" becomes a/c with the system
        // separator.
        File parent = StringUtils.isBlank(subPath) ? dir : new File(dir, FilenameUtils.normalize(subPath));
        // Checking exists first means an existing subfolder is reused rather than reported as a
        // failure, because mkdirs returns false for it.
        if (!parent.exists() && !parent.mkdirs()) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("创建本地缓存目录失败：%s", "FileHandlerUtil_1", BOS_SVC_COMMON),
                    parent.getAbsolutePath()));
        }
        // Only the last element of fileName is used. A second file with the same name in the same
        // folder is therefore overwritten, or extended when append is true.
        File file = new File(parent, FilenameUtils.getName(fileName));
        // The incoming stream is declared as a resource so it is closed even when the copy fails.
        // Callers must not reuse it afterwards.
        try (InputStream source = in; OutputStream out = new FileOutputStream(file, append)) {
            IOUtils.copy(source, out);
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("FLUSH_TO_LOCAL_ERROR", String.format(
                    ResManager.loadKDString("文件写入本地失败：%s", "FileHandlerUtil_2", BOS_SVC_COMMON), fileName)));
        }
        return file.getAbsolutePath();
    }

    /**
     * 系统临时目录下的 zip 文件，名字加随机串，同名的压缩包互不覆盖
     *
     * @param zipName zip 文件名
     * @return 尚未创建的 zip 文件
     */
    public static File createTempZipFile(String zipName) {
        // Only a path is returned here; the file itself is created when createZipForLocal opens
        // it. For example, "a.zip" becomes zip_ followed by 32 hex characters and then _a.zip.
        return new File(System.getProperty("java.io.tmpdir"),
                "zip_" + UUID.randomUUID().toString().replace("-", "") + "_" + FilenameUtils.getName(zipName));
    }

    /**
     * 把目录里的文件打成 zip，放在系统临时目录下
     *
     * @param zipName      zip 文件名
     * @param rootFolder   zip 里的根目录，为空时文件放在 zip 根下
     * @param dir          目录
     * @param deleteSource 打包后是否删除目录里的文件
     * @return zip 的完整路径，用完由调用方删除
     */
    public static String createZipForLocal(String zipName, String rootFolder, File dir, boolean deleteSource) {
        // listFiles returns null when dir is not a readable directory. That case is rejected the
        // same way as an empty directory.
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            throw new KDBizException(ResManager.loadKDString("本地缓存目录里没有文件", "FileHandlerUtil_3", BOS_SVC_COMMON));
        }
        File zipFile = createTempZipFile(zipName);
        // Backslashes become slashes and trailing slashes are stripped before a single slash is
        // added. So "root\" and "root//" both give the prefix "root/", and a blank root puts
        // entries at the top of the zip.
        String prefix = StringUtils.isBlank(rootFolder) ? "" : rootFolder.replace('\\', '/').replaceAll("/+$", "") + "/";
        // The try block closes the zip before any source is deleted, so deletion only follows a
        // finished zip. After an IOException nothing is deleted.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile), ZIP_CHARSET)) {
            addToZip(zip, prefix, files);
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("", String.format(
                    ResManager.loadKDString("生成压缩包失败：%s", "FileHandlerUtil_4", BOS_SVC_COMMON), e.getMessage())));
        }
        // Subdirectories are removed recursively. Failed deletions are only logged, so the zip
        // path is still returned.
        if (deleteSource) {
            for (File file : files) {
                deleteQuietly(file);
            }
        }
        log.info("createZipForLocal: " + zipFile.getAbsolutePath() + ", files: " + files.length);
        return zipFile.getAbsolutePath();
    }

    /**
     * Walks the tree depth-first. Each directory gets its own entry ending in "/" so that empty
     * folders survive, and then its children are added under the longer prefix. With prefix "r/",
     * dir/sub/x.txt yields the entries r/sub/ and r/sub/x.txt, because dir itself is not added.
     */
    private static void addToZip(ZipOutputStream zip, String prefix, File[] files) throws IOException {
        for (File file : files) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                zip.putNextEntry(new ZipEntry(prefix + file.getName() + "/"));
                zip.closeEntry();
                if (children != null) {
                    addToZip(zip, prefix + file.getName() + "/", children);
                }
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                // Each source file is closed right after its entry is written, so only one is open
                // at a time while the zip stream stays open.
                try (InputStream in = new FileInputStream(file)) {
                    IOUtils.copy(in, zip);
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * Children are deleted before their parent because File.delete cannot remove a non-empty
     * directory. For a plain file, listFiles returns null and only the file itself is deleted.
     */
    private static void deleteQuietly(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteQuietly(child);
            }
        }
        if (!file.delete()) {
            log.warn("delete failed: " + file.getAbsolutePath());
        }
    }
}
