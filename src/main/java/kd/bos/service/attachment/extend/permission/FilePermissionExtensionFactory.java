/*
 * Picks the attachment permission extension in the same way as the file-naming one. The class name
 * comes from the attpermissionimpldetail entry of the cached bos_filesecurityparam group, or from
 * a JVM system property when that group is empty. The class is created by reflection. A blank name
 * or any load failure falls back to a default that leaves parameters untouched and passes every
 * check.
 */
package kd.bos.service.attachment.extend.permission;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;

public class FilePermissionExtensionFactory {

    private static Log logger = LogFactory.getLog(FilePermissionExtensionFactory.class);

    private static final String CLASSNAME_KEY = "file.permission.ext.impl.classname";

    public static IFilePermissionExtension getFilePermissionExtension() {
        IParameterReaderService parameterReaderService =
            ServiceSvcFactory.getService(IParameterReaderService.class);
        Map<String, Object> securityParam =
            parameterReaderService.loadPublicParameterFromCache("bos_filesecurityparam");
        String className = securityParam.size() == 0 ? System.getProperty(CLASSNAME_KEY)
            : String.valueOf(securityParam.get("attpermissionimpldetail"));
        if (StringUtils.isNotBlank(className)) {
            try {
                Class<?> cls = Class.forName(className);
                // If the class does not implement IFilePermissionExtension, the cast throws
                // ClassCastException, which is caught and logged like any other failure.
                return (IFilePermissionExtension) cls.newInstance();
            }
            catch (Exception e) {
                logger.error("init class " + className + " error:", e);
            }
        }
        return getDefaultFilePermissionExtension();
    }

    public static IFilePermissionExtension getDefaultFilePermissionExtension() {
        return new DefaultFilePermissionExtension();
    }

    static class DefaultFilePermissionExtension implements IFilePermissionExtension {

        @Override
        public void dealPermissionParam(List<FilePermissionParam> filePermissionParamList) {

        }

        @Override
        public PermissionResult checkPermission(FilePermissionParam filePermissionParam) {
            return PermissionResult.pass();
        }
    }

}
