/*
 * Download hook that replaces the content written to the response for every file with one fixed
 * localized text, whatever the original path, stream or user agent.
 */
package kd.bos.web.actions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.service.attachment.FilePathService;

public class TestBatchDownloadExtService  extends FilePathService {

    private static final String BOS_ATTACHMENT = "bos-attachment";

    @Override
    public InputStream beforeWriteToResponse(String originalPath, InputStream in, String userAgent) {
        try {
            // The text comes from the bos-attachment resources under the given key, with the
            // Chinese literal as the default.
            String text = ResManager.loadKDString("被加密了", "TestBatchDownloadExtService_0", BOS_ATTACHMENT,
                    new Object[0]);
            // getBytes uses the platform default charset, so the bytes sent depend on the JVM's
            // encoding setting.
            return new ByteArrayInputStream(text.getBytes());
        } catch (Exception e) {
            // Any failure is rethrown unchecked.
            throw new RuntimeException(e);
        }

    }

    /**
     * 简单的加密，每个二进制数字加1（这个不足以保证安全性）
     *
     * @param inputStream 输入流
     * @return 加密后的流
     * @throws Exception 读取异常
     */
    private InputStream encrypt(InputStream inputStream) throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            for (int i = 0; i < bytesRead; i++) {
                // 加密方式：每个字节加 1
                buffer[i] = (byte) (buffer[i] + 1);
            }
            outputStream.write(buffer, 0, bytesRead);
        }
        inputStream.close();
        return new ByteArrayInputStream(outputStream.toByteArray());
    }
}
