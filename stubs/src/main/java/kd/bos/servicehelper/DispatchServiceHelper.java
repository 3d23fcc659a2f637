// 平台替身：按服务名调用微服务；invokeService 经应用的服务工厂（前缀 + ".ServiceFactory"）取实现。
package kd.bos.servicehelper;

import kd.bos.host.ServiceRegistry;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBOSService(String serviceName, String methodName, Object... args) {
        return ServiceRegistry.invoke(serviceName, methodName, args);
    }

    public static Object invokeService(String factoryQualifiedPrefix, String appId, String serviceName,
            String methodName, Object... args) {
        // This stub ignores appId, unlike the platform, which routes the call to that application
        // by it.
        Object factory;
        try {
            factory = Class.forName(factoryQualifiedPrefix + ".ServiceFactory");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no service factory under " + factoryQualifiedPrefix, e);
        }
        try {
            Object service = ((Class<?>) factory).getMethod("getService", String.class).invoke(null, serviceName);
            return ServiceRegistry.invokeMethod(service, methodName, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
