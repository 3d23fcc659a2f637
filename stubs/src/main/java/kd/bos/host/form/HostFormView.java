// 平台替身：表单视图：页面的控件、数据模型、插件与页面缓存；把发给前端的指令记下来，由 /form.do 的应答列出。
package kd.bos.host.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class HostFormView implements IFormView {

    private final String pageId;
    private final FormLayout layout;
    private final FormShowParameter showParameter;
    private final String parentPageId;
    private HostDataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final PageCache pageCache = new PageCache();
    private final IClientViewProxy clientViewProxy = new ClientViewProxy();
    private final Map<String, ConfirmCallBackListener> confirmListeners = new HashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();
    private Object returnData;
    private boolean opened;
    private boolean closed;

    HostFormView(String pageId, FormLayout layout, FormShowParameter showParameter, String parentPageId) {
        this.pageId = pageId;
        this.layout = layout;
        this.showParameter = showParameter;
        this.parentPageId = parentPageId;
    }

    // ---- 宿主用 ----

    FormLayout getLayout() {
        return layout;
    }

    String getParentPageId() {
        return parentPageId;
    }

    void setModel(HostDataModel model) {
        this.model = model;
    }

    HostDataModel getHostModel() {
        return model;
    }

    void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    Object getReturnData() {
        return returnData;
    }

    void setOpened(boolean opened) {
        this.opened = opened;
    }

    boolean isClosed() {
        return closed;
    }

    void setClosed(boolean closed) {
        this.closed = closed;
    }

    ConfirmCallBackListener takeConfirmListener(String callBackId) {
        return confirmListeners.remove(callBackId);
    }

    Map<String, Boolean> getVisibleStates() {
        return visible;
    }

    Map<String, Boolean> getEnableStates() {
        return enable;
    }

    /** 记一条发给前端的指令 */
    void command(String cmd, Object... keyValues) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("pageId", pageId);
        c.put("cmd", cmd);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            c.put((String) keyValues[i], ClientValues.toClient(keyValues[i + 1]));
        }
        ClientCommands.add(c);
    }

    /** 数据模型的值有改动：通知插件，页面打开后还把新值发给前端 */
    void valueChanged(DynamicProperty prop, Object oldValue, Object newValue) {
        if (opened) {
            command("setValue", "key", prop.getName(), "value", newValue);
        }
        if (plugins.isEmpty()) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(oldValue, newValue)});
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.propertyChanged(args);
        }
    }

    // ---- IFormView ----

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return layout.getEntity() == null ? layout.getFormId() : layout.getEntity();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IPageCache.class) {
            return (T) pageCache;
        }
        if (serviceClass == IClientViewProxy.class) {
            return (T) clientViewProxy;
        }
        return null;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    /** 刷新：已保存单据的附件面板重新读出，值与面板数据发给前端 */
    @Override
    public void updateView() {
        Map<String, Object> panels = new LinkedHashMap<>();
        if ("bill".equals(layout.getKind()) && !DynamicObject.isEmptyId(model.getDataEntity().getPkValue())) {
            FormEngine.loadAttachmentPanels(this);
        }
        for (Control c : controls.values()) {
            if (c instanceof AttachmentPanel) {
                panels.put(c.getKey(), ((AttachmentPanel) c).getAttachmentData());
            }
        }
        command("updateView", "values", ClientValues.values(model), "attachmentPanels", panels);
    }

    @Override
    public void showSuccessNotification(String msg) {
        command("showSuccessNotification", "msg", msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        command("showErrorNotification", "msg", msg);
    }

    @Override
    public void showTipNotification(String msg) {
        command("showTipNotification", "msg", msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        command("showConfirm", "msg", msg, "options", options.name());
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customParam) {
        String callBackId = callBack == null ? null : callBack.getCallBackId();
        if (callBack != null) {
            confirmListeners.put(callBackId, callBack);
        }
        command("showConfirm", "msg", msg, "detail", detail, "options", options.name(),
                "confirmType", confirmType == null ? null : confirmType.name(), "callBackId", callBackId,
                "buttons", btnNameMaps, "customParam", customParam);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        command("returnDataToParent", "data", data);
    }

    @Override
    public void close() {
        FormEngine.close(this);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        FormEngine.open(parameter, this, null);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> meta) {
        command("updateControlMetadata", "key", key, "meta", meta);
    }

    @Override
    public void setEnable(Boolean enabled, String... keys) {
        for (String key : keys) {
            enable.put(key, enabled);
        }
        command("setEnable", "keys", Arrays.asList(keys), "enable", enabled);
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
        command("setVisible", "keys", Arrays.asList(keys), "visible", show);
    }

    @Override
    public void previewAttachment(Map<String, Object> previewData) {
        command("previewAttachment", "data", previewData);
    }

    @Override
    public void openUrl(String url) {
        command("openUrl", "url", url);
    }

    @Override
    public void download(String url) {
        command("download", "url", url);
    }

    /** 页面缓存 */
    private static final class PageCache implements IPageCache {

        private final Map<String, String> values = new HashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }
    }

    /** 前端视图代理：控件属性的改动记为指令 */
    private final class ClientViewProxy implements IClientViewProxy {

        @Override
        public void setFieldProperty(String key, String property, Object value) {
            command("setFieldProperty", "key", key, "property", property, "value", value);
        }

        @Override
        public void setEntryProperty(String key, String property, Object value) {
            command("setEntryProperty", "key", key, "property", property, "value", value);
        }
    }
}
