// 平台替身：元数据服务（服务名 MetadataService）：给出表单配置的 JSON（标题、主实体、应用），取自表单布局或实体定义。
package kd.bos.service.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetadataDao;

public class MetadataService {

    /** {"formId", "caption": {语言: 文本}, "entityTypeId", "appId"}；表单与实体都没有时为空串 */
    public String loadFormConfig(String formId) {
        JSONObject layout = MetadataDao.readFormLayout(formId);
        String entity = layout != null && layout.getString("entity") != null ? layout.getString("entity") : formId;
        MainEntityType type = EntityMetadataCache.isDefined(entity) ? EntityMetadataCache.getDataEntityType(entity) : null;
        if (layout == null && type == null) {
            return "";
        }
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("formId", formId);
        LocaleString caption = layout != null && layout.getString("caption") != null
                ? new LocaleString(layout.getString("caption")) : type != null ? type.getDisplayName() : new LocaleString(formId);
        config.put("caption", caption);
        config.put("entityTypeId", type == null ? null : type.getName());
        config.put("appId", layout != null && layout.getString("app") != null ? layout.getString("app")
                : type == null ? null : type.getAppId());
        return JSON.toJSONString(config);
    }
}
