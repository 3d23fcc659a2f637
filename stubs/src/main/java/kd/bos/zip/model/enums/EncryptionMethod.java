// 平台替身：加密方式，与 zip4j 的同名枚举一一对应。
package kd.bos.zip.model.enums;

public enum EncryptionMethod {
    ZIP_STANDARD
}
