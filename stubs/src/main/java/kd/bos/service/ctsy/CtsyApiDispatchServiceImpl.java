// 平台替身：跨租户访问令牌。替身不做登录，令牌只是一次性随机串。
package kd.bos.service.ctsy;

import java.util.UUID;

public class CtsyApiDispatchServiceImpl {

    public String getAccessToken(String tenantCode, String accountId) {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
