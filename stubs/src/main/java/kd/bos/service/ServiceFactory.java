// 平台替身：按接口或服务名取微服务实现（见 kd.bos.host.ServiceRegistry）。
package kd.bos.service;

import kd.bos.host.ServiceRegistry;

public final class ServiceFactory {

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        return (T) ServiceRegistry.lookup(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        return ServiceRegistry.lookup(serviceName);
    }
}
