// 平台替身：跨租户的目标地址：另一租户也由本机应答（设置 host.ctsy.url 可改）。
package kd.bos.servicehelper.ctsy;

import kd.bos.host.HostSettings;

public final class CtsyApiDispatchServiceHelper {

    private CtsyApiDispatchServiceHelper() {
    }

    public static String getUrl(String tenantCode, String accountId) {
        return HostSettings.get("host.ctsy.url", HostSettings.baseUrl());
    }
}
