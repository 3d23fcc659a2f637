// 平台替身：移动端表单视图。
package kd.bos.host.form;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;

public class HostMobileView extends HostFormView implements IMobileView {

    HostMobileView(String pageId, FormLayout layout, FormShowParameter showParameter, String parentPageId) {
        super(pageId, layout, showParameter, parentPageId);
    }
}
