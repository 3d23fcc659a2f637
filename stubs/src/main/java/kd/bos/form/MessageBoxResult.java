// 平台替身：消息框的回答：确定为 Yes，取消为 Cancel。
package kd.bos.form;

public enum MessageBoxResult {
    Yes,
    No,
    Cancel
}
