// 平台替身：表单布局：classpath 下 forms/<表单编码>.json 给出表单的种类、实体或字段、控件、插件、操作与列表列。
package kd.bos.host.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.dao.MetadataDao;

/**
 * 布局（JSON）：
 * <pre>
 * { "caption": "标题", "kind": "form|parameter|bill|list|mobile", "app": "应用",
 *   "entity": "实体编码（单据、列表）",
 *   "fields": { 字段: 类型 或 {"type": 类型, "default": 缺省值} }（动态表单、参数表单、移动表单；类型同实体定义：
 *             text, localetext, integer, long, decimal, boolean, datetime, combo, attachment）,
 *   "plugins": [ 插件类名 ],
 *   "items": [ {"key": 标识, "type": "Button|Vector|Hyperlink|Toolbar|AttachmentPanel|ImageList|BillList|其他"} ],
 *   "operations": { 操作标识: 表单操作类名 }（参数表单、单据自带 save）,
 *   "entryRows": { 分录: 新建数据时的行数 },
 *   "columns": [ 列表列的字段（可带点号） ], "mergeRow": 列表是否合并单据行 }
 * </pre>
 * 字段的编辑控件按字段自动生成（附件字段为 AttachmentEdit），items 里同名的控件优先。
 */
public final class FormLayout {

    private static final Map<String, FormLayout> CACHE = new ConcurrentHashMap<>();

    private final String formId;
    private final JSONObject json;
    private volatile MainEntityType formType;

    private FormLayout(String formId, JSONObject json) {
        this.formId = formId;
        this.json = json;
    }

    public static FormLayout get(String formId) {
        FormLayout layout = CACHE.get(formId);
        if (layout == null) {
            JSONObject json = MetadataDao.readFormLayout(formId);
            if (json == null) {
                throw new KDException(new ErrorCode("FormNotFound", "表单不存在：" + formId));
            }
            layout = new FormLayout(formId, json);
            CACHE.put(formId, layout);
        }
        return layout;
    }

    public String getFormId() {
        return formId;
    }

    public String getKind() {
        String kind = json.getString("kind");
        return kind == null ? "form" : kind;
    }

    public String getCaption() {
        return json.getString("caption");
    }

    public String getApp() {
        String app = json.getString("app");
        if (app == null && getEntity() != null) {
            app = EntityMetadataCache.getDataEntityType(getEntity()).getAppId();
        }
        return app;
    }

    /** 单据、列表所用的实体编码，没有为 null */
    public String getEntity() {
        return json.getString("entity");
    }

    public List<String> getPlugins() {
        return strings(json.getJSONArray("plugins"));
    }

    /** 控件标识 -> 控件类型 */
    public Map<String, String> getItems() {
        Map<String, String> items = new LinkedHashMap<>();
        JSONArray arr = json.getJSONArray("items");
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                JSONObject item = arr.getJSONObject(i);
                items.put(item.getString("key"), item.getString("type"));
            }
        }
        return items;
    }

    /** 操作标识对应的表单操作类名，没有为 null */
    public String getOperation(String operationKey) {
        JSONObject ops = json.getJSONObject("operations");
        return ops == null ? null : ops.getString(operationKey);
    }

    /** 新建数据时各分录的缺省行数 */
    public Map<String, Integer> getEntryRows() {
        Map<String, Integer> rows = new LinkedHashMap<>();
        JSONObject obj = json.getJSONObject("entryRows");
        if (obj != null) {
            for (String key : obj.keySet()) {
                rows.put(key, obj.getIntValue(key));
            }
        }
        return rows;
    }

    public List<String> getColumns() {
        return strings(json.getJSONArray("columns"));
    }

    public boolean isMergeRow() {
        return json.getBooleanValue("mergeRow");
    }

    /** 页面数据的类型：有实体时为实体类型，否则按 fields 造出的表单类型（无主键） */
    public MainEntityType getDataEntityType() {
        if (getEntity() != null && !"list".equals(getKind())) {
            return EntityMetadataCache.getDataEntityType(getEntity());
        }
        MainEntityType type = formType;
        if (type == null) {
            type = buildFormType();
            formType = type;
        }
        return type;
    }

    private MainEntityType buildFormType() {
        MainEntityType type = new MainEntityType(formId);
        type.setDisplayName(new LocaleString(getCaption() == null ? formId : getCaption()));
        type.setAppId(json.getString("app"));
        JSONObject fields = json.getJSONObject("fields");
        if (fields == null) {
            return type;
        }
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            String name = e.getKey();
            JSONObject spec = e.getValue() instanceof JSONObject ? (JSONObject) e.getValue() : new JSONObject();
            String kind = e.getValue() instanceof String ? (String) e.getValue() : spec.getString("type");
            Object def = spec.get("default");
            switch (kind == null ? "" : kind) {
                case "text":
                    type.registerProperty(new DynamicProperty(name, String.class, def));
                    break;
                case "localetext":
                    type.registerProperty(new DynamicProperty(name, LocaleString.class, def));
                    break;
                case "integer":
                    type.registerProperty(new IntegerProp(name, def));
                    break;
                case "long":
                    type.registerProperty(new DynamicProperty(name, Long.class, def));
                    break;
                case "decimal":
                    type.registerProperty(new DynamicProperty(name, BigDecimal.class, def));
                    break;
                case "boolean":
                    type.registerProperty(new DynamicProperty(name, Boolean.class, def));
                    break;
                case "datetime":
                    type.registerProperty(new DynamicProperty(name, Date.class, def));
                    break;
                case "combo":
                    type.registerProperty(new ComboProp(name, def));
                    break;
                case "attachment":
                    type.registerProperty(new AttachmentProp(name, attachmentRowType(name)));
                    break;
                default:
                    throw new KDException(new ErrorCode("FormLayout",
                            "字段类型不明：" + formId + "." + name + " : " + kind));
            }
        }
        return type;
    }

    /** 附件字段的行：pkid、fbasedataid（引用 bd_attachment）与 fbasedataid_id */
    private static DynamicObjectType attachmentRowType(String fieldName) {
        DynamicObjectType row = new DynamicObjectType(fieldName);
        row.setPrimaryKey(new DynamicProperty("pkid", Long.class, null));
        DynamicComplexProperty ref = new DynamicComplexProperty(MulBasedataProp.REF_PROP, "bd_attachment", Long.class);
        row.registerProperty(ref);
        row.registerProperty(ref.getIdProperty());
        return row;
    }

    private static List<String> strings(JSONArray arr) {
        if (arr == null) {
            return Collections.emptyList();
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < arr.size(); i++) {
            list.add(arr.getString(i));
        }
        return list;
    }
}
