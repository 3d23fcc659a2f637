// 平台替身：按设置的类名创建附件文件服务的扩展（缺省为模块的 FilePathService），整个进程一个实例。
package kd.bos.fileservice.extension;

import kd.bos.host.HostSettings;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FileServiceExtFactory {

    private static final Log log = LogFactory.getLog(FileServiceExtFactory.class);

    /** 设置项：附件文件服务扩展的类名 */
    public static final String ATTACH_EXT_SETTING = "fileservice.attach.ext";
    private static final String DEFAULT_ATTACH_EXT = "kd.bos.service.attachment.FilePathService";

    private static volatile FileServiceExt attachExt;
    private static volatile boolean attachLoaded;

    private FileServiceExtFactory() {
    }

    /** 附件文件服务的扩展；类不在时为 null */
    public static FileServiceExt getAttachFileServiceExt() {
        if (!attachLoaded) {
            synchronized (FileServiceExtFactory.class) {
                if (!attachLoaded) {
                    String className = HostSettings.get(ATTACH_EXT_SETTING, DEFAULT_ATTACH_EXT);
                    try {
                        attachExt = (FileServiceExt) Class.forName(className).getDeclaredConstructor().newInstance();
                    } catch (ClassNotFoundException e) {
                        log.warn("file service extension " + className + " not found, attachment paths are used as they are");
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("cannot create " + className, e);
                    }
                    attachLoaded = true;
                }
            }
        }
        return attachExt;
    }
}
