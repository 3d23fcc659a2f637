// 平台替身：操作校验的错误码。
package kd.bos.entity.validate;

public enum ValidataErrorCode {
    AttTimeout
}
