// 平台替身：参数辅助服务接口（实现见 kd.bos.param.ParameterHelperServiceImpl）。
package kd.bos.param.service;

public interface IParameterHelperService {

    long getParamRootOrgId();
}
