// 平台替身：表单引擎：打开表单（新页面，跑插件的生命周期），把前端事件（点击、菜单项、改值、上传删除、操作、确认回答、关闭）交给页面的插件。
package kd.bos.host.form;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.control.ImageList;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 请求（JSON）：{"action": 动作, "pageId": 页面, ...}，动作：
 * <ul>
 * <li>open：formId、customParams、pkId（单据）、filters（列表：[{"field","cp","value"}]）——打开新页面；</li>
 * <li>click：key；itemClick：key（工具栏）、itemKey；setValue：key、value；</li>
 * <li>upload：key、urls（附件面板与附件字段为附件信息对象）、callbackKey；remove：key、urls（附件字段可给附件主键）；
 * uploading：key、urls（前端开始上传的文件，控件在页面缓存里记着，upload 时清掉）；</li>
 * <li>doOperation：operationKey（参数表单、单据自带 save、submit（单据先过 OperationValidators 的校验），其余按布局 operations）；</li>
 * <li>confirm：callBackId、result（Yes/No/Cancel）；close；state（只取页面状态）；</li>
 * <li>列表：select：rows（单据主键，或 {"pk","entryKey","entryPk","subEntryKey","subEntryPk"}）、mergeRow；getData：start、limit、filters。</li>
 * </ul>
 * 应答：{"success", "message", "pageId", "commands": [{"pageId", "cmd", ...}], "pages": {页面: {"formId", "closed",
 * "values", "visible", "enable", "attachmentPanels", "rows"}}}。
 */
public final class FormEngine {

    private static final Log log = LogFactory.getLog(FormEngine.class);

    private static final Map<String, HostFormView> PAGES = new ConcurrentHashMap<>();
    private static final ThreadLocal<Map<String, HostFormView>> TOUCHED = new ThreadLocal<>();

    private FormEngine() {
    }

    /** 已打开（未关闭）的页面，没有为 null */
    public static HostFormView getView(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    /** 推给页面的消息（JSON 数组，每项 {"a": 动作, "p": 参数}）：页面开着时照前端处理；saveOfficeDocument 见 applyOfficeDocument */
    public static synchronized void receive(String pageId, String message) {
        HostFormView view = getView(pageId);
        if (view == null || !message.trim().startsWith("[")) {
            return;
        }
        try {
            for (Object m : JSONArray.parseArray(message)) {
                if ("saveOfficeDocument".equals(((JSONObject) m).getString("a"))) {
                    for (Object p : ((JSONObject) m).getJSONArray("p")) {
                        applyOfficeDocument(view, String.valueOf(((JSONObject) p).get("fileKey")), ((JSONObject) p).getString("url"));
                    }
                }
            }
        } catch (RuntimeException e) {
            log.error("push to page " + pageId + " not applied: " + message, e);
        }
    }

    /** 处理一个请求，返回应答 */
    public static synchronized Map<String, Object> handle(JSONObject request) {
        ClientCommands.begin();
        TOUCHED.set(new LinkedHashMap<>());
        Map<String, Object> answer = new LinkedHashMap<>();
        String pageId = request.getString("pageId");
        try {
            String action = request.getString("action");
            if ("open".equals(action)) {
                FormShowParameter param = new FormShowParameter();
                param.setFormId(request.getString("formId"));
                JSONObject custom = request.getJSONObject("customParams");
                if (custom != null) {
                    param.setCustomParams(custom);
                }
                pageId = open(param, null, request).getPageId();
            } else {
                HostFormView view = getView(pageId);
                if (view == null) {
                    throw new KDException(new ErrorCode("PageNotFound", "页面不存在或已关闭：" + pageId));
                }
                touch(view);
                dispatch(view, action, request);
            }
            answer.put("success", true);
        } catch (Exception e) {
            log.error("form request failed: " + request, e);
            answer.put("success", false);
            answer.put("message", e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            answer.put("pageId", pageId);
            answer.put("commands", ClientCommands.end());
            answer.put("pages", snapshot(TOUCHED.get()));
            TOUCHED.remove();
        }
        return answer;
    }

    private static void touch(HostFormView view) {
        Map<String, HostFormView> touched = TOUCHED.get();
        if (touched != null) {
            touched.put(view.getPageId(), view);
        }
    }

    private static Map<String, Object> snapshot(Map<String, HostFormView> touched) {
        Map<String, Object> pages = new LinkedHashMap<>();
        if (touched == null) {
            return pages;
        }
        for (HostFormView view : touched.values()) {
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("formId", view.getFormShowParameter().getFormId());
            page.put("parentPageId", view.getParentPageId());
            page.put("closed", view.isClosed());
            page.put("values", ClientValues.values(view.getModel()));
            page.put("visible", view.getVisibleStates());
            page.put("enable", view.getEnableStates());
            Map<String, Object> panels = new LinkedHashMap<>();
            attachmentPanels(view).forEach((key, panel) -> panels.put(key, ClientValues.toClient(panel.getAttachmentData())));
            if (!panels.isEmpty()) {
                page.put("attachmentPanels", panels);
            }
            if (view instanceof HostListView) {
                BillList list = billList(view);
                page.put("selectedRows", list == null ? null : list.getSelectedRows().getPrimaryKeyValues());
            }
            pages.put(view.getPageId(), page);
        }
        return pages;
    }

    // ---------------- 打开与关闭 ----------------

    /** 打开表单：parent 为打开它的页面（没有为 null），request 为前端的打开请求（子表单为 null） */
    static HostFormView open(FormShowParameter param, HostFormView parent, JSONObject request) {
        FormLayout layout = FormLayout.get(param.getFormId());
        if (param.getServiceAppId() == null) {
            param.setServiceAppId(layout.getApp());
        }
        String pageId = UUID.randomUUID().toString().replace("-", "");
        String parentPageId = parent == null ? null : parent.getPageId();
        HostFormView view;
        if ("list".equals(layout.getKind())) {
            view = new HostListView(pageId, layout, param, parentPageId);
        } else if ("mobile".equals(layout.getKind())) {
            view = new HostMobileView(pageId, layout, param, parentPageId);
        } else {
            view = new HostFormView(pageId, layout, param, parentPageId);
        }
        MainEntityType type = layout.getDataEntityType();
        view.setModel(new HostDataModel(view, type));
        createControls(view, layout, type);
        boolean newData = loadData(view, layout, request);
        PAGES.put(pageId, view);
        touch(view);
        if (parent != null) {
            parent.command("showForm", "formId", param.getFormId(), "childPageId", pageId,
                    "showType", param.getOpenStyle().getShowType() == null ? null : param.getOpenStyle().getShowType().name(),
                    "customParams", param.getCustomParams());
        }
        try {
            start(view, layout, newData, request);
        } catch (RuntimeException ex) {
            PAGES.remove(pageId);
            view.setClosed(true);
            throw ex;
        }
        return view;
    }

    /** 新页面的插件：创建、注册监听，新数据的 afterCreateNewData，再 beforeBindData、afterBindData */
    private static void start(HostFormView view, FormLayout layout, boolean newData, JSONObject request) {
        for (String className : layout.getPlugins()) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) TypesContainer.createInstance(className);
            plugin.setView(view);
            view.getPlugins().add(plugin);
        }
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.registerListener(e);
        }
        if (view instanceof HostListView) {
            HostListView listView = (HostListView) view;
            listView.setFilters(filters(request == null ? null : request.getJSONArray("filters")));
            BillList list = billList(view);
            if (list != null && layout.isMergeRow()) {
                ListUserOption option = new ListUserOption();
                option.setMergeRow(true);
                list.setListUserOption(option);
            }
        } else if (newData) {
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.afterCreateNewData(e);
            }
        }
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.beforeBindData(e);
        }
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterBindData(e);
        }
        view.setOpened(true);
        if (view instanceof HostListView) {
            view.command("listData", "rows", listData((HostListView) view, 0, 0));
        }
    }

    private static void createControls(HostFormView view, FormLayout layout, MainEntityType type) {
        for (EntityType entity : type.getAllEntities().values()) {
            for (IDataEntityProperty field : entity.getFields().values()) {
                view.addControl(field instanceof AttachmentProp ? new AttachmentEdit(field.getName())
                        : new Control(field.getName()));
            }
        }
        for (Map.Entry<String, String> item : layout.getItems().entrySet()) {
            view.addControl(newControl(item.getKey(), item.getValue(), layout));
        }
    }

    private static Control newControl(String key, String type, FormLayout layout) {
        switch (type == null ? "" : type) {
            case "Button":
                return new Button(key);
            case "Vector":
                return new Vector(key);
            case "Hyperlink":
                return new Hyperlink(key);
            case "Toolbar":
                return new Toolbar(key);
            case "AttachmentPanel":
                return new AttachmentPanel(key);
            case "AttachmentEdit":
                return new AttachmentEdit(key);
            case "ImageList":
                return new ImageList(key);
            case "BillList":
                return new BillList(key, layout.getEntity());
            default:
                return new Control(key);
        }
    }

    /** 装入页面数据，返回是否为新建的数据 */
    private static boolean loadData(HostFormView view, FormLayout layout, JSONObject request) {
        HostDataModel model = view.getHostModel();
        String kind = layout.getKind();
        if ("parameter".equals(kind)) {
            for (Map.Entry<String, Object> e : ParameterStore.load(layout.getFormId()).entrySet()) {
                try {
                    model.load(e.getKey(), e.getValue());
                } catch (RuntimeException ex) {
                    log.warn("parameter " + layout.getFormId() + "." + e.getKey() + " not loaded: " + ex.getMessage());
                }
            }
            return true;
        }
        Object pkId = request == null ? null : request.get("pkId");
        if ("bill".equals(kind) && !DynamicObject.isEmptyId(pkId)) {
            DynamicObject data = BusinessDataServiceHelper.loadSingle(pkId, layout.getEntity());
            if (data == null) {
                throw new KDException(new ErrorCode("DataNotFound", "数据不存在：" + layout.getEntity() + " " + pkId));
            }
            model.setDataEntity(data);
            loadAttachmentPanels(view);
            return false;
        }
        for (Map.Entry<String, Integer> e : layout.getEntryRows().entrySet()) {
            DynamicObjectCollection rows = model.getDataEntity().getDynamicObjectCollection(e.getKey());
            for (int i = 0; i < e.getValue(); i++) {
                rows.addNew();
            }
        }
        return true;
    }

    /** 已保存单据的附件面板：读出附件表里该单据、该面板的附件 */
    static void loadAttachmentPanels(HostFormView view) {
        Object pk = view.getModel().getDataEntity().getPkValue();
        for (Map.Entry<String, AttachmentPanel> panel : attachmentPanels(view).entrySet()) {
            String key = panel.getKey();
            QFilter filter = new QFilter("fbilltype", "=", view.getEntityId())
                    .and(new QFilter("finterid", "=", String.valueOf(pk)))
                    .and(new QFilter("fattachmentpanel", "=", key));
            DynamicObjectCollection rows = QueryServiceHelper.query("bos_attachment",
                    "id,fnumber,fattachmentname,ffileid,fattachmentsize,fextname,fdescription,fcreatetime",
                    new QFilter[] {filter});
            List<Map<String, Object>> data = panel.getValue().getAttachmentData();
            data.clear();
            for (DynamicObject row : rows) {
                Map<String, Object> att = new LinkedHashMap<>();
                att.put("attPkId", row.get("id"));
                att.put("uid", row.getString("fnumber"));
                att.put("name", row.getString("fattachmentname"));
                att.put("url", row.getString("ffileid"));
                att.put("size", row.get("fattachmentsize"));
                att.put("type", row.getString("fextname"));
                att.put("description", row.getString("fdescription"));
                att.put("createdate", row.getDate("fcreatetime") == null ? null : row.getDate("fcreatetime").getTime());
                att.put("status", "success");
                data.add(att);
            }
        }
    }

    /** 已保存的单据：附件面板上还没存入附件表的附件存为附件表的行（单据、面板、文件地址、名称、大小等） */
    private static void savePanelAttachments(HostFormView view) {
        Object pk = view.getModel().getDataEntity().getPkValue();
        if (!"bill".equals(view.getLayout().getKind()) || DynamicObject.isEmptyId(pk)) {
            return;
        }
        for (Map.Entry<String, AttachmentPanel> panel : attachmentPanels(view).entrySet()) {
            String key = panel.getKey();
            for (Map<String, Object> att : panel.getValue().getAttachmentData()) {
                if (att.get("attPkId") != null) {
                    continue;
                }
                String name = att.get("name") == null ? null : att.get("name").toString();
                String uid = att.get("uid") == null ? UUID.randomUUID().toString() : att.get("uid").toString();
                java.util.Date now = new java.util.Date();
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
                row.set("fnumber", uid);
                row.set("fbilltype", view.getEntityId());
                row.set("finterid", String.valueOf(pk));
                row.set("fattachmentpanel", key);
                row.set("ffileid", att.get("url"));
                row.set("fattachmentname", name);
                row.set("faliasfilename", name);
                row.set("fextname", att.get("type") != null ? att.get("type")
                        : name != null && name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
                row.set("fattachmentsize", att.get("size"));
                row.set("fdescription", att.get("description"));
                row.set("fcreatemen_id", kd.bos.context.RequestContext.get().getCurrUserId());
                row.set("fcreatetime", now);
                row.set("fmodifytime", now);
                DynamicObject saved = SaveServiceHelper.save(new DynamicObject[] {row})[0];
                att.put("attPkId", saved.getPkValue());
                att.put("uid", uid);
            }
        }
    }

    /** 页面上的附件面板：控件标识 -> 面板 */
    private static Map<String, AttachmentPanel> attachmentPanels(HostFormView view) {
        Map<String, AttachmentPanel> panels = new LinkedHashMap<>();
        for (String key : view.getLayout().getItems().keySet()) {
            Control c = view.getControl(key);
            if (c instanceof AttachmentPanel) {
                panels.put(key, (AttachmentPanel) c);
            }
        }
        return panels;
    }

    /** 表头附件字段上的附件数据（bd_attachment，现读）：[字段标识, 附件数据] */
    private static List<Object[]> fieldAttachments(HostFormView view) {
        List<Object[]> list = new ArrayList<>();
        for (DynamicProperty p : view.getModel().getDataEntity().getDataEntityType().getProperties()) {
            if (p instanceof AttachmentProp) {
                for (Object id : attachmentIds(view, p.getName())) {
                    list.add(new Object[] {p.getName(), BusinessDataServiceHelper.loadSingle(id, "bd_attachment")});
                }
            }
        }
        return list;
    }

    /**
     * 在线编辑保存后推来的临时文件：fileKey 所指的附件（面板上按附件主键或 uid，附件字段上按附件数据主键或 uid）
     * 如同新上传一样换成该临时文件（面板上的附件改指它，附件字段换上它的临时附件数据），保存单据时存入文件服务
     */
    private static void applyOfficeDocument(HostFormView view, String fileKey, String tempUrl) {
        for (AttachmentPanel panel : attachmentPanels(view).values()) {
            for (Map<String, Object> att : panel.getAttachmentData()) {
                if (fileKey.equals(String.valueOf(att.get("attPkId"))) || fileKey.equals(att.get("uid"))) {
                    att.put("url", tempUrl);
                }
            }
        }
        for (Object[] f : fieldAttachments(view)) {
            DynamicObject att = (DynamicObject) f[1];
            if (fileKey.equals(String.valueOf(att.getPkValue())) || fileKey.equals(att.getString("uid"))) {
                List<Object> ids = attachmentIds(view, (String) f[0]);
                ids.removeIf(id -> String.valueOf(id).equals(String.valueOf(att.getPkValue())));
                view.getModel().setValue((String) f[0], ids.toArray());
                if ("1".equals(att.getString("tempfile"))) { // 换下的是临时附件：临时记录一并删除
                    DeleteServiceHelper.delete("bd_attachment", new QFilter[] {new QFilter("id", "=", att.getPkValue())});
                }
                Map<String, Object> edited = new LinkedHashMap<>();
                edited.put("name", att.getLocaleString("name").getLocaleValue());
                edited.put("url", tempUrl);
                edited.put("uid", att.getString("uid"));
                addAttachmentsToField(view, (String) f[0], List.<Object>of(edited));
            }
        }
    }

    /** 保存单据：附件面板与本页面临时附件数据上还在缓存里的临时文件存入文件服务，附件改指存入的文件 */
    private static void storeTempAttachments(HostFormView view) {
        for (AttachmentPanel panel : attachmentPanels(view).values()) {
            for (Map<String, Object> att : panel.getAttachmentData()) {
                String path = storeTempFile((String) att.get("url"), (String) att.get("name"));
                if (path == null) {
                    continue;
                }
                att.put("url", path);
                att.put("size", FileServiceFactory.getAttachmentFileService().getFileSize(path));
                if (att.get("attPkId") != null) {
                    DynamicObject row = BusinessDataServiceHelper.loadSingle(att.get("attPkId"), "bos_attachment");
                    row.set("ffileid", path);
                    row.set("fattachmentsize", att.get("size"));
                    row.set("fmodifytime", new java.util.Date());
                    SaveServiceHelper.save(new DynamicObject[] {row});
                }
            }
        }
        for (DynamicObject att : BusinessDataServiceHelper.load("bd_attachment", "id,name,url,size,tempfile",
                new QFilter[] {new QFilter("pageid", "=", view.getPageId()), new QFilter("tempfile", "=", "1")})) {
            String path = storeTempFile(att.getString("url"), att.getLocaleString("name").getLocaleValue());
            if (path != null) {
                att.set("url", path);
                att.set("size", FileServiceFactory.getAttachmentFileService().getFileSize(path));
                att.set("tempfile", "0");
                SaveServiceHelper.save(new DynamicObject[] {att});
            }
        }
    }

    /** 还在缓存里的临时文件经文件服务的 moveTempFile 存到新路径，返回存入的路径；不是临时文件或已过期为 null */
    private static String storeTempFile(String url, String name) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        if (url == null || !url.contains("configKey") || !cache.exists(url)) {
            return null;
        }
        String path = (String) DispatchServiceHelper.invokeBOSService("IAttachmentService", "createAttFilePath", name);
        try (InputStream in = cache.getInputStream(url)) {
            return FileServiceFactory.getAttachmentFileService().moveTempFile(List.of(new FileItem(name, path, in))).get(0).getUrl();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** 保存单据后按服务名记下单据的附件（面板、表头附件字段）与文件的映射：在线预览、编辑按文件路径找回附件 */
    private static void writeBillFileMapping(HostFormView view) {
        List<AttachmentInfo> infos = new ArrayList<>();
        attachmentPanels(view).forEach((key, panel) -> {
            for (Map<String, Object> att : panel.getAttachmentData()) {
                infos.add(attachmentInfo(view, AttachmentType.attachmentpanel, key, att.get("attPkId"),
                        (String) att.get("name"), (String) att.get("url")));
            }
        });
        for (Object[] f : fieldAttachments(view)) {
            DynamicObject att = (DynamicObject) f[1];
            infos.add(attachmentInfo(view, AttachmentType.attachmentfield, (String) f[0], att.getPkValue(),
                    att.getLocaleString("name").getLocaleValue(), att.getString("url")));
        }
        DispatchServiceHelper.invokeBOSService("IAttachmentService", "writeBillFileMapping", infos);
    }

    private static AttachmentInfo attachmentInfo(HostFormView view, AttachmentType type, String key, Object attPkId,
            String name, String url) {
        AttachmentInfo info = new AttachmentInfo();
        info.setEntityNum(view.getEntityId());
        info.setBillPkId(String.valueOf(view.getModel().getDataEntity().getPkValue()));
        info.setAttSourceType(type);
        info.setAttKey(key);
        info.setAttPkId(attPkId == null ? null : Long.valueOf(String.valueOf(attPkId)));
        info.setFileName(name);
        info.setDownloadUrl(url);
        return info;
    }

    /** 关闭页面：插件可在关闭前取消；关闭后把返回数据交给父页面的关闭回调 */
    static boolean close(HostFormView view) {
        if (view.isClosed()) {
            return true;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(view);
        for (AbstractFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.beforeClosed(e);
        }
        if (e.isCancel()) {
            return false;
        }
        view.setClosed(true);
        PAGES.remove(view.getPageId());
        touch(view);
        view.command("close");
        HostFormView parent = getView(view.getParentPageId());
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        if (parent != null && callBack != null) {
            touch(parent);
            Object target = callBack.getPlugin() != null ? callBack.getPlugin() : callBackTarget(parent, callBack.getClassName());
            if (target instanceof ICloseCallBack) {
                ((ICloseCallBack) target).closedCallBack(
                        new ClosedCallBackEvent(parent, callBack.getActionId(), view.getReturnData()));
            }
        }
        return true;
    }

    /** 按类名找回调对象：父页面上的同类插件，否则新建一个（表单操作设上父页面的视图） */
    private static Object callBackTarget(HostFormView parent, String className) {
        for (AbstractFormPlugin plugin : parent.getPlugins()) {
            if (plugin.getClass().getName().equals(className)) {
                return plugin;
            }
        }
        Object target = TypesContainer.createInstance(className);
        if (target instanceof FormOperate) {
            ((FormOperate) target).setView(parent);
        } else if (target instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) target).setView(parent);
        }
        return target;
    }

    // ---------------- 事件 ----------------

    private static void dispatch(HostFormView view, String action, JSONObject req) {
        switch (action == null ? "" : action) {
            case "click":
                click(view, req.getString("key"));
                break;
            case "itemClick":
                itemClick(view, req.getString("key"), req.getString("itemKey"));
                break;
            case "setValue":
                view.getModel().setValue(req.getString("key"), req.get("value"));
                break;
            case "upload":
                upload(view, req.getString("key"), req.getJSONArray("urls"), req.getString("callbackKey"));
                break;
            case "uploading":
                JSONArray uploading = req.getJSONArray("urls");
                view.getPageCache().put(uploadingKey(view, control(view, req.getString("key"))),
                        uploading == null || uploading.isEmpty() ? null : uploading.toJSONString());
                break;
            case "remove":
                remove(view, req.getString("key"), req.getJSONArray("urls"));
                break;
            case "doOperation":
                doOperation(view, req.getString("operationKey"));
                break;
            case "confirm":
                confirm(view, req.getString("callBackId"), req.getString("result"));
                break;
            case "close":
                close(view);
                break;
            case "state":
                break;
            case "select":
                select(view, req.getJSONArray("rows"), req.getBoolean("mergeRow"));
                break;
            case "getData":
                if (!(view instanceof HostListView)) {
                    throw new KDException(new ErrorCode("NotAList", "不是列表页面：" + view.getPageId()));
                }
                if (req.containsKey("filters")) {
                    ((HostListView) view).setFilters(filters(req.getJSONArray("filters")));
                }
                view.command("listData", "rows", listData((HostListView) view, req.getIntValue("start"), req.getIntValue("limit")));
                break;
            default:
                throw new KDException(new ErrorCode("UnknownAction", "不认识的动作：" + action));
        }
    }

    private static Control control(HostFormView view, String key) {
        Control c = view.getControl(key);
        if (c == null) {
            throw new KDException(new ErrorCode("ControlNotFound", "页面上没有控件：" + key));
        }
        return c;
    }

    private static void click(HostFormView view, String key) {
        Control c = control(view, key);
        EventObject e = new EventObject(c);
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
            l.click(e);
        }
    }

    private static void itemClick(HostFormView view, String key, String itemKey) {
        Control c = control(view, key);
        if (!(c instanceof Toolbar)) {
            throw new KDException(new ErrorCode("NotAToolbar", "不是工具栏：" + key));
        }
        ItemClickEvent e = new ItemClickEvent(c, itemKey);
        for (ItemClickListener l : new ArrayList<>(((Toolbar) c).getItemClickListeners())) {
            l.itemClick(e);
        }
    }

    private static List<UploadListener> uploadListeners(Control c) {
        if (c instanceof AttachmentPanel) {
            return ((AttachmentPanel) c).getUploadListeners();
        } else if (c instanceof ImageList) {
            return ((ImageList) c).getUploadListeners();
        } else if (c instanceof Toolbar) {
            return ((Toolbar) c).getUploadListeners();
        }
        return new ArrayList<>();
    }

    /** 控件在页面缓存里记正在上传的文件所用的键：图片列表与附件控件各一种 */
    private static String uploadingKey(HostFormView view, Control c) {
        return (c instanceof ImageList ? "ImageList_UploadingImg:" : "UploadingAtt") + view.getPageId();
    }

    @SuppressWarnings("unchecked")
    private static void upload(HostFormView view, String key, JSONArray urls, String callbackKey) {
        Control c = control(view, key);
        view.getPageCache().put(uploadingKey(view, c), null);
        List<Object> files = urls == null ? new ArrayList<>() : new ArrayList<>(urls);
        List<BeforeAttachmentUploadListener> beforeAtt = c instanceof AttachmentPanel
                ? ((AttachmentPanel) c).getBeforeUploadListeners()
                : c instanceof AttachmentEdit ? ((AttachmentEdit) c).getBeforeUploadListeners() : null;
        if (beforeAtt != null && !beforeAtt.isEmpty()) {
            List<Map<String, Object>> source = new ArrayList<>();
            for (Object f : files) {
                source.add((Map<String, Object>) f);
            }
            BeforeAttachmentUploadEvent e = new BeforeAttachmentUploadEvent(c, source);
            for (BeforeAttachmentUploadListener l : new ArrayList<>(beforeAtt)) {
                l.beforeAttachmentUpload(e);
            }
            if (e.isCancel()) {
                if (e.getMsg() != null) {
                    view.showTipNotification(e.getMsg());
                }
                if (e.getCancelAttachments().isEmpty()) {
                    files.clear();
                } else {
                    files.removeAll(e.getCancelAttachments());
                }
                view.command("uploadCanceled", "key", key, "attachments", e.getCancelAttachments().isEmpty()
                        ? source : e.getCancelAttachments());
            }
        }
        if (files.isEmpty()) {
            return;
        }
        List<UploadListener> listeners = new ArrayList<>(uploadListeners(c));
        BeforeUploadEvent before = new BeforeUploadEvent(c);
        for (UploadListener l : listeners) {
            l.beforeUpload(before);
        }
        UploadEvent up = new UploadEvent(c, files.toArray(), callbackKey);
        for (UploadListener l : listeners) {
            l.upload(up);
        }
        if (up.isCancel()) {
            view.command("uploadCanceled", "key", key, "attachments", files);
            return;
        }
        if (c instanceof AttachmentPanel) {
            for (Object f : files) {
                Map<String, Object> att = new LinkedHashMap<>((Map<String, Object>) f);
                att.putIfAbsent("status", "success");
                ((AttachmentPanel) c).getAttachmentData().add(att);
            }
            savePanelAttachments(view);
        } else if (c instanceof AttachmentEdit) {
            addAttachmentsToField(view, key, files);
        }
        view.command("uploaded", "key", key, "callbackKey", callbackKey, "urls", files);
        for (UploadListener l : listeners) {
            l.afterUpload(up);
        }
    }

    /** 附件字段上传：每个附件存为一条附件数据（bd_attachment），再加到字段的值里 */
    @SuppressWarnings("unchecked")
    private static void addAttachmentsToField(HostFormView view, String key, List<Object> files) {
        List<Object> ids = attachmentIds(view, key);
        for (Object f : files) {
            Map<String, Object> att = (Map<String, Object>) f;
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
            String name = att.get("name") == null ? null : att.get("name").toString();
            obj.set("name", name);
            obj.set("url", att.get("url"));
            obj.set("size", att.get("size"));
            obj.set("type", att.get("type") != null ? att.get("type")
                    : name != null && name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
            obj.set("uid", att.get("uid"));
            obj.set("number", att.get("uid") != null ? att.get("uid") : UUID.randomUUID().toString());
            obj.set("status", att.get("status") != null ? att.get("status") : "B");
            obj.set("tempfile", "1");
            obj.set("pageid", view.getPageId());
            obj.set("description", att.get("description"));
            java.util.Date now = new java.util.Date();
            obj.set("createtime", now);
            obj.set("modifytime", now);
            obj.set("creator_id", kd.bos.context.RequestContext.get().getCurrUserId());
            DynamicObject saved = SaveServiceHelper.save(new DynamicObject[] {obj})[0];
            ids.add(saved.getPkValue());
        }
        view.getModel().setValue(key, ids.toArray());
    }

    private static List<Object> attachmentIds(HostFormView view, String key) {
        List<Object> ids = new ArrayList<>();
        Object value = view.getModel().getValue(key);
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                ids.add(row.get(MulBasedataProp.REF_PROP + "_id"));
            }
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    private static void remove(HostFormView view, String key, JSONArray urls) {
        Control c = control(view, key);
        List<Object> files = urls == null ? new ArrayList<>() : new ArrayList<>(urls);
        if (c instanceof AttachmentEdit) {
            List<Object> ids = attachmentIds(view, key);
            DynamicObjectCollection rows = (DynamicObjectCollection) view.getModel().getValue(key);
            for (Object f : files) {
                for (DynamicObject row : rows) {
                    Object id = row.get(MulBasedataProp.REF_PROP + "_id");
                    DynamicObject att = row.getDynamicObject(MulBasedataProp.REF_PROP);
                    if (String.valueOf(id).equals(String.valueOf(f))
                            || (att != null && String.valueOf(f).equals(att.getString("url")))) {
                        ids.remove(id);
                        if (att != null && "1".equals(att.getString("tempfile"))) { // 临时附件：临时记录一并删除
                            DeleteServiceHelper.delete("bd_attachment", new QFilter[] {new QFilter("id", "=", id)});
                        }
                    }
                }
            }
            view.getModel().setValue(key, ids.toArray());
            return;
        }
        UploadEvent e = new UploadEvent(c, files.toArray(), null);
        for (UploadListener l : new ArrayList<>(uploadListeners(c))) {
            l.remove(e);
        }
        if (e.isCancel()) {
            view.command("removeCanceled", "key", key, "urls", files);
            return;
        }
        if (c instanceof AttachmentPanel) {
            List<Map<String, Object>> data = ((AttachmentPanel) c).getAttachmentData();
            for (Object f : files) {
                Object url = f instanceof Map ? ((Map<String, Object>) f).get("url") : f;
                Object uid = f instanceof Map ? ((Map<String, Object>) f).get("uid") : null;
                for (Map<String, Object> att : new ArrayList<>(data)) {
                    if ((uid != null && uid.equals(att.get("uid"))) || (url != null && url.equals(att.get("url")))) {
                        data.remove(att);
                        if (att.get("attPkId") != null) {
                            DeleteServiceHelper.delete("bos_attachment",
                                    new QFilter[] {new QFilter("id", "=", att.get("attPkId"))});
                        }
                    }
                }
            }
        }
        view.command("removed", "key", key, "urls", files);
    }

    private static void doOperation(HostFormView view, String operationKey) {
        FormLayout layout = view.getLayout();
        String className = layout.getOperation(operationKey);
        FormOperate operate = null;
        if (className != null) {
            operate = (FormOperate) TypesContainer.createInstance(className);
            operate.setView(view);
            BillList list = billList(view);
            if (list != null) {
                ListSelectedRowCollection selected = new ListSelectedRowCollection();
                selected.addAll(list.getSelectedRows());
                operate.setListSelectedData(selected);
            }
        } else if (!("save".equals(operationKey) || "submit".equals(operationKey))
                || !("parameter".equals(layout.getKind()) || "bill".equals(layout.getKind()))) {
            throw new KDException(new ErrorCode("OperationNotFound",
                    "表单 " + layout.getFormId() + " 没有操作 " + operationKey));
        }
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(operate == null ? view : operate);
        for (AbstractFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.beforeDoOperation(args);
        }
        if (args.isCancel()) {
            view.command("operationCanceled", "operationKey", operationKey, "msg", args.getCancelMessage());
            if (args.getCancelMessage() != null) {
                view.command("showMessage", "msg", args.getCancelMessage());
            }
            return;
        }
        if (operate == null && !OperationValidators.validate(view, operationKey)) {
            return;
        }
        if (operate != null) {
            operate.execute();
        } else if ("parameter".equals(layout.getKind())) {
            Map<String, Object> values = ParameterStore.load(layout.getFormId());
            values.putAll(parameterValues(view));
            ParameterStore.save(layout.getFormId(), values);
            view.showSuccessNotification("保存成功。");
        } else {
            storeTempAttachments(view);
            DynamicObject saved = SaveServiceHelper.save(new DynamicObject[] {view.getModel().getDataEntity()})[0];
            view.getHostModel().setDataEntity(saved);
            savePanelAttachments(view);
            writeBillFileMapping(view);
            view.showSuccessNotification("保存成功。");
        }
        view.command("operationDone", "operationKey", operationKey);
    }

    /** 参数表单要保存的值：各字段（附件、分录等集合除外）；存储里页面没有的参数保持不变 */
    private static Map<String, Object> parameterValues(HostFormView view) {
        Map<String, Object> values = new LinkedHashMap<>();
        DynamicObject data = view.getModel().getDataEntity();
        for (DynamicProperty p : data.getDataEntityType().getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) && !(p instanceof DynamicComplexProperty)) {
                values.put(p.getName(), ClientValues.toClient(data.get(p)));
            }
        }
        return values;
    }

    private static void confirm(HostFormView view, String callBackId, String result) {
        ConfirmCallBackListener listener = view.takeConfirmListener(callBackId);
        if (listener == null) {
            throw new KDException(new ErrorCode("ConfirmNotFound", "没有等待回答的确认框：" + callBackId));
        }
        MessageBoxResult answer = MessageBoxResult.valueOf(result == null ? "Cancel" : result);
        listener.getHandler().confirmCallBack(new MessageBoxClosedEvent(view, callBackId, answer));
    }

    // ---------------- 列表 ----------------

    static BillList billList(HostFormView view) {
        for (String key : view.getLayout().getItems().keySet()) {
            Control c = view.getControl(key);
            if (c instanceof BillList) {
                return (BillList) c;
            }
        }
        return null;
    }

    private static List<QFilter> filters(JSONArray arr) {
        List<QFilter> filters = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                JSONObject f = arr.getJSONObject(i);
                Object value = f.get("value");
                if (value instanceof Collection) {
                    value = ((Collection<?>) value).toArray();
                }
                filters.add(new QFilter(f.getString("field"), f.getString("cp"), value));
            }
        }
        return filters;
    }

    private static void select(HostFormView view, JSONArray rows, Boolean mergeRow) {
        BillList list = billList(view);
        if (list == null) {
            throw new KDException(new ErrorCode("NotAList", "页面上没有单据列表：" + view.getPageId()));
        }
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        if (rows != null) {
            for (int i = 0; i < rows.size(); i++) {
                Object r = rows.get(i);
                if (r instanceof JSONObject) {
                    JSONObject o = (JSONObject) r;
                    ListSelectedRow row = new ListSelectedRow(o.get("pk"));
                    row.setEntryEntityKey(o.getString("entryKey"));
                    row.setEntryPrimaryKeyValue(o.get("entryPk"));
                    row.setSubEntryEntityKey(o.getString("subEntryKey"));
                    row.setSubEntryPrimaryKeyValue(o.get("subEntryPk"));
                    selected.add(row);
                } else {
                    selected.add(new ListSelectedRow(r));
                }
            }
        }
        list.setSelectedRows(selected);
        if (mergeRow != null) {
            ListUserOption option = new ListUserOption();
            option.setMergeRow(mergeRow);
            list.setListUserOption(option);
        }
    }

    /** 列表的行：插件追加过滤条件、可换取数器，单元格的显示值经插件打包 */
    private static List<Map<String, Object>> listData(HostListView view, int start, int limit) {
        BillList list = billList(view);
        if (list == null) {
            return new ArrayList<>();
        }
        List<QFilter> filters = new ArrayList<>(view.getFilters());
        SetFilterEvent filterEvent = new SetFilterEvent(list, filters);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(filterEvent);
            }
        }
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(list);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeCreateListDataProvider(providerArgs);
            }
        }
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider()
                : providerArgs.getListDataProvider();
        List<String> columns = view.getLayout().getColumns();
        StringBuilder select = new StringBuilder("id");
        for (String col : columns) {
            select.append(',').append(col);
        }
        provider.setQueryInfo(list.getEntityId(), select.toString(), filterEvent.getQFilters().toArray(new QFilter[0]));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : provider.getData(start, limit)) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", row.getDataEntityType().findProperty("id") == null ? null : row.get("id"));
            for (String col : columns) {
                PackageDataEvent e = new PackageDataEvent(new AbstractColumnDesc(col), row.get(col));
                for (AbstractFormPlugin plugin : view.getPlugins()) {
                    if (plugin instanceof AbstractListPlugin) {
                        ((AbstractListPlugin) plugin).packageData(e);
                    }
                }
                r.put(col, ClientValues.toClient(e.getFormatValue()));
            }
            rows.add(r);
        }
        return rows;
    }
}
