// 平台替身：上传前事件，事件源为上传控件。
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeUploadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public BeforeUploadEvent(Object source) {
        super(source);
    }
}
