/*
 * Shows how the two factories pick the download-file-name and file-permission extensions. With
 * nothing configured, the defaults keep the name and grant permission. Next, a class named by the
 * file.action.ext.impl.classname system property is loaded. Then the bos_filesecurityparam entries
 * are used. The steps share that property and parameter state, so their order within the single
 * test matters.
 */
package kd.bos.service.attachment.extend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostTestSupport;
import kd.bos.param.ParameterStore;
import kd.bos.service.attachment.extend.action.FileActionExtensionFactory;
import kd.bos.service.attachment.extend.action.IFileActionExtension;
import kd.bos.service.attachment.extend.permission.FilePermissionExtensionFactory;
import kd.bos.service.attachment.extend.permission.FilePermissionExtensionImpl;

/**
 * 下载文件名与文件权限扩展：默认实现，以及安全参数或系统属性指定的类。
 */
class ExtensionFactoriesTest extends HostTestSupport {

    /** 参数指定的下载文件名扩展 */
    public static class UpperCaseName implements IFileActionExtension {
        /**
         * Upper-cases the name so a test can tell this class was chosen; the default returns the
         * name as given.
         */
        public String getFileName(String path, String fileName) {
            return fileName.toUpperCase();
        }

        public String getFileName(String fileName) {
            return fileName.toUpperCase();
        }
    }

    @Test
    void defaultsWithoutParameterThenClassesNamedByPropertyAndParameter() {
        assertEquals("a.txt", FileActionExtensionFactory.getFileActionExtension().getFileName("/p/a.txt", "a.txt"));
        // The default permission extension grants access even when the argument is null.
        assertTrue(FilePermissionExtensionFactory.getFilePermissionExtension().checkPermission(null).getHasPermission());

        // From here on, the property names UpperCaseName, so a name lookup through the factory
        // comes back upper-cased.
        System.setProperty("file.action.ext.impl.classname", UpperCaseName.class.getName());
        assertEquals("A.TXT", FileActionExtensionFactory.getFileActionExtension().getFileName("a.txt"));

        Map<String, Object> security = new HashMap<>();
        security.put("downloadimpldetail", "no.such.Clazz");
        security.put("attpermissionimpldetail", FilePermissionExtensionImpl.class.getName());
        ParameterStore.save("bos_filesecurityparam", security);
        // The parameter names a class that does not exist, yet the name comes back as "a.txt", not
        // "A.TXT", even though the property still names UpperCaseName. So an unloadable parameter
        // class does not fall back to the property's class. The permission entry names a real
        // class and is used as given.
        assertEquals("a.txt", FileActionExtensionFactory.getFileActionExtension().getFileName("a.txt"));
        assertEquals(FilePermissionExtensionImpl.class,
            FilePermissionExtensionFactory.getFilePermissionExtension().getClass());
    }
}
