// 平台替身：消息框按钮组合。
package kd.bos.form;

public enum MessageBoxOptions {
    OK,
    OKCancel
}
