// 平台替身：矢量图标控件，可像按钮一样点击。
package kd.bos.form.control;

public class Vector extends Button {

    public Vector(String key) {
        super(key);
    }
}
