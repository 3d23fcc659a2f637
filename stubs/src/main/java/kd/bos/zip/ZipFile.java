// 平台替身：压缩包（可设密码），交给 zip4j 的 ZipFile。
package kd.bos.zip;

import java.io.File;
import java.nio.charset.Charset;

import kd.bos.zip.exception.ZipException;
import kd.bos.zip.model.ZipParameters;

public class ZipFile {

    private final net.lingala.zip4j.ZipFile target;

    public ZipFile(File zipFile, char[] password) {
        this.target = new net.lingala.zip4j.ZipFile(zipFile, password);
    }

    /** 包内文件名的字符集 */
    public void setCharset(Charset charset) {
        target.setCharset(charset);
    }

    public void addFile(File fileToAdd, ZipParameters parameters) throws ZipException {
        try {
            target.addFile(fileToAdd, parameters.toZip4j());
        } catch (net.lingala.zip4j.exception.ZipException e) {
            throw new ZipException(e);
        }
    }
}
