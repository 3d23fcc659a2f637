// 平台替身：参数辅助服务，参数根组织取设置 host.org（与当前组织同一设置，默认 100000）。
package kd.bos.param;

import kd.bos.host.HostSettings;
import kd.bos.param.service.IParameterHelperService;

public class ParameterHelperServiceImpl implements IParameterHelperService {

    @Override
    public long getParamRootOrgId() {
        return Long.parseLong(HostSettings.get("host.org", "100000"));
    }
}
