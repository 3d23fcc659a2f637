// 平台替身：表单参数读取服务接口（实现见 kd.bos.param.ParameterReaderServiceImpl）。
package kd.bos.param.service;

import java.util.Map;

public interface IParameterReaderService {

    Map<String, Object> loadPublicParameterFromCache(String formId);
}
