// 平台替身：微服务 "SystemParamService"，按键读公共参数，取自参数存储 ParameterStore。
package kd.bos.param;

public class SystemParamService {

    public Object loadPublicParameterFromCache(String key) {
        return ParameterStore.load(ParameterStore.PUBLIC).get(key);
    }
}
