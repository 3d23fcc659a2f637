// 平台替身：微服务注册表：服务名 -> 实现类名，首次调用时创建单例，按方法名反射调用。
package kd.bos.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;

public final class ServiceRegistry {

    private static final Map<String, String> NAMES = new ConcurrentHashMap<>();

    static {
        // 本模块的服务
        NAMES.put("IAttachmentService", "kd.bos.service.attachment.AttachmentServiceImpl");
        NAMES.put("IAttachmentManagerService", "kd.bos.service.attachment.AttachmentManagerService");
        NAMES.put("AttachmentLogAndWaterMarkUpgradeService", "kd.bos.upgradeservice.AttachmentLogAndWaterMarkUpgradeServiceImpl");
        // 平台的服务（替身）
        NAMES.put("IAttachmentFieldModelProxy", "kd.bos.mservice.svc.attach.AttachmentFieldModelProxy");
        NAMES.put("IWaterMarkProxy", "kd.bos.mservice.svc.watermark.WaterMarkProxy");
        NAMES.put("PermissionService", "kd.bos.host.HostPermissionService");
        NAMES.put("IParameterReaderService", "kd.bos.param.ParameterReaderServiceImpl");
        NAMES.put("IParameterHelperService", "kd.bos.param.ParameterHelperServiceImpl");
        NAMES.put("SystemParamService", "kd.bos.param.SystemParamService");
        NAMES.put("MetadataService", "kd.bos.service.metadata.MetadataService");
        NAMES.put("ILogService", "kd.bos.host.HostLogService");
        NAMES.put("PrintService", "kd.bos.host.print.HostPrintService");
        NAMES.put("BosPrintBusinessService", "kd.bos.host.print.HostPrintBusinessService");
    }

    private ServiceRegistry() {
    }

    public static Object lookup(String serviceName) {
        String className = NAMES.get(serviceName);
        if (className == null) {
            throw new IllegalStateException("service not registered: " + serviceName);
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }

    public static Object invoke(String serviceName, String methodName, Object... args) {
        return invokeMethod(lookup(serviceName), methodName, args);
    }

    /** 按方法名与参数个数、类型找公有方法并调用 */
    public static Object invokeMethod(Object target, String methodName, Object... args) {
        Object[] a = args == null ? new Object[0] : args;
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == a.length && accepts(m, a)) {
                try {
                    return m.invoke(target, a);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getTargetException();
                    throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " with " + a.length + " args on " + target.getClass());
    }

    private static boolean accepts(Method m, Object[] args) {
        Class<?>[] types = m.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !wrap(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        return c == boolean.class ? Boolean.class : c == long.class ? Long.class : c == int.class ? Integer.class
                : c == double.class ? Double.class : c == float.class ? Float.class : c == short.class ? Short.class
                : c == byte.class ? Byte.class : Character.class;
    }
}
