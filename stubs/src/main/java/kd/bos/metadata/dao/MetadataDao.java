// 平台替身：元数据读取：实体元数据取自实体定义（entities/），表单元数据取自表单布局 forms/<编码>.json，无布局时按实体定义生成。
package kd.bos.metadata.dao;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;

/**
 * 元数据的标识即其编码。表单布局（JSON）读取的键：entity（主实体编码，缺省同表单编码）、app（应用）、
 * caption（标题）、items（控件：[{"key": 标识, "type": 控件类型}]，类型 AttachmentPanel 为附件面板）。
 */
public final class MetadataDao {

    private MetadataDao() {
    }

    /** 表单布局原文，没有则 null */
    public static JSONObject readFormLayout(String formNumber) {
        if (formNumber == null) {
            return null;
        }
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = MetadataDao.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream("forms/" + formNumber + ".json")) {
            if (in == null) {
                return null;
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("read form layout " + formNumber, e);
        }
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        boolean exists = EntityMetadataCache.isDefined(number)
                || (category == MetaCategory.Form && readFormLayout(number) != null);
        return exists ? number : null;
    }

    public static String getEntityNumberById(String id) {
        return EntityMetadataCache.isDefined(id) ? id : null;
    }

    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        if (id == null) {
            return null;
        }
        if (category == MetaCategory.Entity) {
            return EntityMetadataCache.isDefined(id) ? new EntityMetadata(EntityMetadataCache.getDataEntityType(id)) : null;
        }
        JSONObject layout = readFormLayout(id);
        MainEntityType type = null;
        String entityId = layout == null ? id : layout.getString("entity") == null ? id : layout.getString("entity");
        if (EntityMetadataCache.isDefined(entityId)) {
            type = EntityMetadataCache.getDataEntityType(entityId);
        } else if (layout == null) {
            return null;
        } else {
            entityId = null;
        }
        List<ControlAp<?>> items = new ArrayList<>();
        if (layout != null && layout.getJSONArray("items") != null) {
            JSONArray arr = layout.getJSONArray("items");
            for (int i = 0; i < arr.size(); i++) {
                JSONObject item = arr.getJSONObject(i);
                String key = item.getString("key");
                items.add("AttachmentPanel".equals(item.getString("type")) ? new AttachmentPanelAp(key) : new ControlAp<Object>(key));
            }
        } else if (type != null) {
            for (String key : type.getFields().keySet()) {
                items.add(new ControlAp<Object>(key));
            }
        }
        String app = layout != null && layout.getString("app") != null ? layout.getString("app")
                : type == null ? null : type.getAppId();
        return new FormMetadata(id, app, entityId, items);
    }
}
