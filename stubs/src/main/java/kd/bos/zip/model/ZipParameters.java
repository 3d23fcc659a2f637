// 平台替身：压缩参数，交给 zip4j 的 ZipParameters。
package kd.bos.zip.model;

import kd.bos.zip.model.enums.CompressionLevel;
import kd.bos.zip.model.enums.CompressionMethod;
import kd.bos.zip.model.enums.EncryptionMethod;

public class ZipParameters {

    private final net.lingala.zip4j.model.ZipParameters target = new net.lingala.zip4j.model.ZipParameters();

    public void setCompressionMethod(CompressionMethod compressionMethod) {
        target.setCompressionMethod(net.lingala.zip4j.model.enums.CompressionMethod.valueOf(compressionMethod.name()));
    }

    public void setCompressionLevel(CompressionLevel compressionLevel) {
        target.setCompressionLevel(net.lingala.zip4j.model.enums.CompressionLevel.valueOf(compressionLevel.name()));
    }

    public void setEncryptFiles(boolean encryptFiles) {
        target.setEncryptFiles(encryptFiles);
    }

    public void setEncryptionMethod(EncryptionMethod encryptionMethod) {
        target.setEncryptionMethod(net.lingala.zip4j.model.enums.EncryptionMethod.valueOf(encryptionMethod.name()));
    }

    public void setRootFolderNameInZip(String rootFolderNameInZip) {
        target.setRootFolderNameInZip(rootFolderNameInZip);
    }

    /** 本替身内部用：对应的 zip4j 参数 */
    public net.lingala.zip4j.model.ZipParameters toZip4j() {
        return target;
    }
}
