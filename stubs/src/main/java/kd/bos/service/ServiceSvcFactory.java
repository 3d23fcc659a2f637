// 平台替身：按接口取平台服务实现（见 kd.bos.host.ServiceRegistry）。
package kd.bos.service;

import kd.bos.host.ServiceRegistry;

public final class ServiceSvcFactory {

    private ServiceSvcFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        return (T) ServiceRegistry.lookup(clazz.getSimpleName());
    }
}
