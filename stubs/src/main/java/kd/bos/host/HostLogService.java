// 平台替身：日志服务的实现：写到控制台。
package kd.bos.host;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HostLogService implements ILogService {

    private static final Log log = LogFactory.getLog(HostLogService.class);

    @Override
    public void addLog(AppLogInfo logInfo) {
        log.info("app log: " + logInfo);
    }
}
