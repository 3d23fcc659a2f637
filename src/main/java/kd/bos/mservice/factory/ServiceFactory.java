/*
 * Resolves service objects by name. serviceMap maps a service name to an implementation class
 * name; it is seeded in the static block and can be extended through putService. A Class lookup
 * uses the class's simple name as the key. A found class name is handed to TypesContainer to
 * obtain the instance, and an unknown name raises a RuntimeException naming the current
 * application.
 */
package kd.bos.mservice.factory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 该方法用于解析部分微服务中所动态依赖的服务接口
 */
public class ServiceFactory {
    private static Map<String,String> serviceMap = new HashMap<>();
    private static Log log = LogFactory.getLog(ServiceFactory.class);
    static {
        //接口和对应的默认实现
        serviceMap.put("MiAttachmentManagerService","kd.bos.mservice.factory.MiAttachmentManagerService");
    }

    /**
     * 根据接口获取服务
     * @throws RuntimeException 当无法获取时
     */
    public static <T>T getService(Class<T> clazz){
       return (T)getService(clazz.getSimpleName());
    }

    /**
     * 注册服务名称对应的实现类名
     */
    public static void putService(String serviceName,String serviceImpl){
        // Registering an existing name replaces its implementation.
        serviceMap.put(serviceName,serviceImpl);
    }

    /**
     * 根据服务名称获取服务
     * @throws RuntimeException 当无法获取时
     */
    public static Object getService(String serviceName){
        String clazz = serviceMap.get(serviceName);
        if(clazz == null) {
            String appName = Instance.getAppName();
            throw new RuntimeException(String.format(ResManager.loadKDString("在%1$s未找到%2$s对应的服务实现。", "ServiceFactory_0", "bos-attachment",
                            new Object[0]),
                    appName, serviceName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(clazz) ;
    }

}
