// 平台替身：单据 web API 插件接口：平台把请求的 JSON 参数交给插件，插件的结果作为应答。
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {

    ApiResult doCustomService(Map<String, Object> params);
}
