// 平台替身：按服务名调用微服务（见 kd.bos.host.ServiceRegistry）。
package kd.bos.web;

import kd.bos.host.ServiceRegistry;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBOSService(String serviceName, String methodName, Object... args) {
        return ServiceRegistry.invoke(serviceName, methodName, args);
    }

    /**
     * The appId argument is ignored in this stub, so the call is resolved by service name alone.
     * The platform method instead sends the call to that service within the application given by
     * appId.
     */
    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... args) {
        return ServiceRegistry.invoke(serviceName, methodName, args);
    }
}
