// 平台替身：表单参数读取服务，按表单标识取参数存储 ParameterStore 中的参数。
package kd.bos.param;

import java.util.Map;

import kd.bos.param.service.IParameterReaderService;

public class ParameterReaderServiceImpl implements IParameterReaderService {

    @Override
    public Map<String, Object> loadPublicParameterFromCache(String formId) {
        return ParameterStore.load(formId);
    }
}
