// 平台替身：平台通用错误码。
package kd.bos.exception;

public final class BosErrorCode {

    public static final ErrorCode bOSNotImplemented = new ErrorCode("bos.notImplemented", "%s");
    public static final ErrorCode downloadFailed = new ErrorCode("bos.downloadFailed", "%s");

    private BosErrorCode() {
    }
}
