// 平台替身：压缩包处理失败（包着 zip4j 的异常）。
package kd.bos.zip.exception;

import java.io.IOException;

public class ZipException extends IOException {

    private static final long serialVersionUID = 1L;

    public ZipException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
