// 平台替身：平台异常，消息由错误码的模板与参数组成。
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = null;
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(ErrorCode errorCode, Object... args) {
        String msg = errorCode == null ? null : errorCode.getMessage();
        if (msg != null && args != null && args.length > 0 && msg.contains("%")) {
            return String.format(msg, args);
        }
        return msg;
    }
}
