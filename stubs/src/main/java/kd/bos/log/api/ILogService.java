// 平台替身：日志服务接口。
package kd.bos.log.api;

public interface ILogService {

    void addLog(AppLogInfo logInfo);
}
