// 平台替身：语言枚举。
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW;
}
