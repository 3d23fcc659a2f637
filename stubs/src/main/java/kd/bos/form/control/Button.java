// 平台替身：按钮控件。
package kd.bos.form.control;

public class Button extends Control {

    public Button(String key) {
        super(key);
    }
}
