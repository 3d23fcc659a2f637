/*
 * Implements the temporary file extension hooks: identifiers pass through unchanged, and file
 * content is run through the security check, streams directly and byte arrays by wrapping them in
 * a stream and reading the result back.
 */
package kd.bos.service.attachment;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.cache.tempfile.TempFileExtension;
import kd.bos.file.security.FileChecker;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 临时文件服务扩展实现类
 */
public class TempFileExtensionImpl implements TempFileExtension {
    
    private static Log log = LogFactory.getLog(TempFileExtensionImpl.class);

    /**
     * The id is returned as given, whatever isCheck says.
     */
    public String checkAsId(String id, boolean isCheck) {
        return id;
    }

    public InputStream checkFile(InputStream in, String fileName) {
        return FileChecker.fileSecurityVerification(in, fileName);
    }

    public byte[] checkFile(byte[] bytes, String fileName) {
        InputStream in = new ByteArrayInputStream(bytes);
        InputStream checkInputStream = FileChecker.fileSecurityVerification(in, fileName);
        try {
            return ByteStreams.toByteArray(checkInputStream);
        } catch (IOException e) {
            // If reading the checked stream fails, the error is logged and the original bytes are
            // returned instead.
            log.error("ByteStreams.toByteArray IOException : " + e);
        }
        return bytes;
    }
    
}
