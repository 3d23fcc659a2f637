// 平台替身：系统参数读取（公共、应用、自定义参数），取自参数存储 ParameterStore。
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;
import kd.bos.param.ParameterStore;

public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    public static Map<String, Object> loadPublicParametersFromCache() {
        return ParameterStore.load(ParameterStore.PUBLIC);
    }

    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        return ParameterStore.load(ParameterStore.appKey(appParam.getAppId())).get(key);
    }

    public static Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : ParameterStore.load(ParameterStore.CUSTOM).entrySet()) {
            result.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
        }
        return result;
    }
}
