/*
 * Chooses the third-party preview and edit implementation. The class name stored under
 * THIRD_PREVIEW_EDIT_IMPL_CLASSNAME in the cached custom system parameters is instantiated by
 * reflection. When that entry is null or empty, the built-in default implementation is used
 * instead. A new instance is created on every call, whichever branch is taken.
 */
package kd.bos.svc.attachment.service;

import java.util.Map;

import kd.bos.entity.param.CustomParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.svc.attachment.service.impl.ThirdPreviewAndEditServiceImpl;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang.StringUtils;

@SdkPublic
public class ThirdPreviewAndEditServiceFactory {

    /**
     * 获取第三方预览编辑服务实现类
     */
    public static ThirdPreviewAndEditService getService() {
        Map<String, String> customParameterFromCache = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
        String serviceConfig = customParameterFromCache.get("THIRD_PREVIEW_EDIT_IMPL_CLASSNAME");
        if (StringUtils.isEmpty(serviceConfig)) {
            // 如果没有配置，就使用默认的实现类
            return new ThirdPreviewAndEditServiceImpl();
        }
        return createByClassName(serviceConfig);
    }

    /**
     * 根据类名创建对象
     */
    private static ThirdPreviewAndEditService createByClassName(String className) {
        try {
            // The configured class needs an accessible no-argument constructor and must implement
            // ThirdPreviewAndEditService; a missing class, a failed construction or a failed cast
            // all end in the catch below.
            Class<?> clazz = Class.forName(className);
            return (ThirdPreviewAndEditService)clazz.newInstance();
        } catch(Exception e) {
            // A bad setting fails on every call with a not-implemented KDException naming the
            // class, rather than falling back to the default.
            throw new KDException(e, BosErrorCode.bOSNotImplemented, new Object[]{"Can't create ThirdPreviewAndEditService by class:" + className});
        }
    }
}
