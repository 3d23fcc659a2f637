// 平台替身：表单布局中的附件面板控件。
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class AttachmentPanelAp extends ControlAp<Object> {

    public AttachmentPanelAp(String key) {
        super(key);
    }
}
