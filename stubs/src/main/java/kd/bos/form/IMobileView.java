// 平台替身：移动端表单视图。
package kd.bos.form;

public interface IMobileView extends IFormView {
}
