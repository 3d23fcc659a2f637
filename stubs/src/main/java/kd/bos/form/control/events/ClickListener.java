// 平台替身：控件点击监听：按钮、可点击的字段被点击时回调。
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    default void click(EventObject evt) {
    }
}
