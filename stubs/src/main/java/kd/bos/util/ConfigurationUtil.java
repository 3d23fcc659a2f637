// 平台替身：配置项读取与监听，配置即系统属性，启动时通知一次当前值。
package kd.bos.util;

import java.util.function.Consumer;

public final class ConfigurationUtil {

    private ConfigurationUtil() {
    }

    public static void observeBoolean(String key, boolean def, Consumer<Object> listener) {
        String v = System.getProperty(key);
        listener.accept(v == null ? def : Boolean.parseBoolean(v));
    }
}
