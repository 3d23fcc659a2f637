// 平台替身：公共参数读取，取自参数存储 ParameterStore。
package kd.bos.param;

import java.util.Map;

public final class ParameterReader {

    private ParameterReader() {
    }

    public static Map<String, Object> loadPublicParameterFromCache() {
        return ParameterStore.load(ParameterStore.PUBLIC);
    }
}
