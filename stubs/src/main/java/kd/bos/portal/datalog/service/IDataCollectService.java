// 平台替身：门户数据采集接口。
package kd.bos.portal.datalog.service;

import java.util.List;
import java.util.Map;

public interface IDataCollectService {

    Map<String, Object> collectData();

    List<Map<String, Object>> collectBatchData();
}
