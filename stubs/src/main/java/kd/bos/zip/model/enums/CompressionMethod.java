// 平台替身：压缩方式，与 zip4j 的同名枚举一一对应。
package kd.bos.zip.model.enums;

public enum CompressionMethod {
    DEFLATE
}
