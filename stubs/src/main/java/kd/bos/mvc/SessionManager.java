// 平台替身：会话管理：本宿主只有一个会话，页面按页面标识从表单引擎取。
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.host.form.FormEngine;

public final class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private SessionManager() {
    }

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** 标记当前线程在处理请求：本宿主的页面不分线程，无需标记 */
    public void setRequestThread(boolean value) {
    }

    /** 按页面标识取视图（不再跑插件），页面不存在或已关闭为 null */
    public IFormView getViewNoPlugin(String pageId) {
        return FormEngine.getView(pageId);
    }
}
