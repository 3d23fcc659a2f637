// 平台替身：表单配置缓存：由元数据服务按表单布局或实体定义给出。
package kd.bos.form;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.metadata.MetadataService;

public final class FormMetadataCache {

    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        String json = new MetadataService().loadFormConfig(formId);
        if (StringUtils.isBlank(json)) {
            throw new KDException(new ErrorCode("FormNotFound", "表单不存在：" + formId));
        }
        return SerializationUtils.fromJsonString(json, FormConfig.class);
    }
}
