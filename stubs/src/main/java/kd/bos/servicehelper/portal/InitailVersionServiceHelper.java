// 平台替身：账套的初始版本（设置 host.initversion，默认 7）。
package kd.bos.servicehelper.portal;

import kd.bos.host.HostSettings;

public final class InitailVersionServiceHelper {

    private InitailVersionServiceHelper() {
    }

    public static boolean isInitailVersion(int version) {
        return Integer.parseInt(HostSettings.get("host.initversion", "7")) == version;
    }
}
