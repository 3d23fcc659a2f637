// 平台替身：按表单编码找所属应用，取实体定义里的应用，无定义时为 bos。
package kd.bos.servicehelper.devportal;

import kd.bos.entity.EntityMetadataCache;

public final class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    public static String getAppIdByFormNum(String formNum) {
        if (formNum != null && EntityMetadataCache.isDefined(formNum)) {
            String appId = EntityMetadataCache.getDataEntityType(formNum).getAppId();
            if (appId != null && !appId.isEmpty()) {
                return appId;
            }
        }
        return "bos";
    }
}
