// 平台替身：升级服务接口：执行升级脚本后调用。
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
