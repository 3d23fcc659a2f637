// 平台替身：确认框类型。
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
