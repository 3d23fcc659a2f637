// 平台替身：附件面板行操作点击事件，事件源为附件面板。
package kd.bos.form.control.events;

import java.util.EventObject;

public class AttachmentOperaClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public AttachmentOperaClickEvent(Object source) {
        super(source);
    }
}
