// 平台替身：水印设置所属应用的水印服务（IWaterMarkProxy 的实现）。
package kd.bos.mservice.svc.watermark;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 水印服务的实现：按表单读水印设置（bos_watermark）。
 */
public class WaterMarkProxy implements IWaterMarkProxy {

    private static final String ENTITY_WATERMARK = "bos_watermark";

    private static final String SELECT_FIELDS = "formid,addpreviewwatermark,visible,text,fontsize,color,globalalpha";

    @Override
    public Object getAttachmentWaterMark(String formId) {
        Map<String, Object> watermark = new HashMap<>(8);
        if (StringUtils.isBlank(formId)) {
            return watermark;
        }
        DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_WATERMARK, SELECT_FIELDS,
                new QFilter[] { new QFilter("formid", "=", formId) });
        if (setting == null) {
            return watermark;
        }
        // 是否显示预览水印
        watermark.put("addpreviewwatermark", setting.getBoolean("addpreviewwatermark"));
        // 是否重复显示
        watermark.put("visible", setting.getBoolean("visible"));
        // 水印内容
        watermark.put("text", setting.getString("text"));
        // 字体大小，如 16px
        watermark.put("fontSize", setting.getString("fontsize"));
        // 颜色，如 #000000
        watermark.put("color", setting.getString("color"));
        // 透明度百分比
        watermark.put("globalAlpha", setting.getInt("globalalpha"));
        return watermark;
    }
}
