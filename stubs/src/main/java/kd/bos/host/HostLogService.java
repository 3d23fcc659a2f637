// 平台替身：日志服务的实现：写到控制台并留在内存里，运行时可查。
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HostLogService implements ILogService {

    private static final Log log = LogFactory.getLog(HostLogService.class);
    private static final List<AppLogInfo> LOGS = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void addLog(AppLogInfo logInfo) {
        log.info("app log: " + logInfo);
        LOGS.add(logInfo);
    }

    public static List<AppLogInfo> logs() {
        return LOGS;
    }
}
