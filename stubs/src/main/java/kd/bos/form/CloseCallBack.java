// 平台替身：子表单关闭时回调父页面：回调对象为插件实例，或按类名在父页面找到（找不到则新建）的处理类，带动作标识。
package kd.bos.form;

public class CloseCallBack {

    private final Object plugin;
    private final String className;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.plugin = null;
        this.className = className;
        this.actionId = actionId;
    }

    /** 构造时给的回调对象；按类名构造时为 null */
    public Object getPlugin() {
        return plugin;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
