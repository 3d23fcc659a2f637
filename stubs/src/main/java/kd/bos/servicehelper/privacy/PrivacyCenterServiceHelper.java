// 平台替身：给 Office 文档（docx/xlsx/pptx）加打开密码，交给 POI 的 agile 加密。
package kd.bos.servicehelper.privacy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public final class PrivacyCenterServiceHelper {

    private PrivacyCenterServiceHelper() {
    }

    public static void buildEncryptDoc(InputStream in, OutputStream out, String password) throws IOException {
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            Encryptor encryptor = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
            encryptor.confirmPassword(password);
            try (OutputStream os = encryptor.getDataStream(fs)) {
                in.transferTo(os);
            }
            fs.writeFilesystem(out);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
