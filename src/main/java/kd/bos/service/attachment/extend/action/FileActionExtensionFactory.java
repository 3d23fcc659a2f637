/*
 * Picks the file-naming extension to use. getFileActionExtension reads the cached public parameter
 * group bos_filesecurityparam and takes the class name from its downloadimpldetail entry, or from
 * a JVM system property when the group is empty. It then creates that class by reflection. A blank
 * name or any load failure is logged where it occurs and falls back to a default that returns file
 * names unchanged.
 */
package kd.bos.service.attachment.extend.action;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;

public class FileActionExtensionFactory {

    private static Log logger = LogFactory.getLog(FileActionExtensionFactory.class);

    private static final String CLASSNAME_KEY = "file.action.ext.impl.classname";

    /**
     * A new instance is created on every call; nothing is cached here.
     */
    public static IFileActionExtension getFileActionExtension() {
        IParameterReaderService parameterReaderService =
            ServiceSvcFactory.getService(IParameterReaderService.class);
        Map<String, Object> securityParam =
            parameterReaderService.loadPublicParameterFromCache("bos_filesecurityparam");
        String className = securityParam.size() == 0 ? System.getProperty(CLASSNAME_KEY)
            : String.valueOf(securityParam.get("downloadimpldetail"));
        if (StringUtils.isNotBlank(className)) {
            try {
                // The class needs a public no-argument constructor. A missing class, a failing
                // constructor or a class that does not implement IFileActionExtension all end in
                // the catch below.
                Class<?> cls = Class.forName(className);
                return (IFileActionExtension) cls.newInstance();
            }
            catch (Exception e) {
                logger.error("init class " + className + " error:", e);
            }
        }
        return getDefaultFileActionExtension();
    }

    public static IFileActionExtension getDefaultFileActionExtension() {
        return new DefaultFileActionExtension();
    }

    static class DefaultFileActionExtension implements IFileActionExtension {

        @Override
        public String getFileName(String path, String fileName) {
            return fileName;
        }

        @Override
        public String getFileName(String fileName) {
            return fileName;
        }
    }

}
