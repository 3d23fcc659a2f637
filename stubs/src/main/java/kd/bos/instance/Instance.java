// 平台替身：当前实例信息。
package kd.bos.instance;

import kd.bos.host.HostSettings;

public final class Instance {

    private Instance() {
    }

    public static String getAppName() {
        return HostSettings.get("host.appname", "bos-attachment");
    }
}
