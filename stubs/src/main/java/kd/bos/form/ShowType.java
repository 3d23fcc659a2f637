// 平台替身：表单打开方式。
package kd.bos.form;

public enum ShowType {
    Modal
}
