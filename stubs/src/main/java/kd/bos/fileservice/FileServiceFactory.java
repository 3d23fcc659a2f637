// 平台替身：文件服务工厂：附件与图片各一个本地文件服务（数据目录 files/ 下），经模块的 FileServiceInterceptor 包装（类在时）。
package kd.bos.fileservice;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.fileservice.preview.PlainPreviewService;
import kd.bos.fileservice.preview.PreviewService;
import kd.bos.host.HostSettings;

public class FileServiceFactory {

    /** 设置项：预览服务的类名（缺省为平实渲染器） */
    public static final String PREVIEW_CLASS_SETTING = "fileservice.preview.class";
    private static final String INTERCEPTOR_CLASS = "kd.bos.service.attachment.FileServiceInterceptor";
    /** FileServiceInterceptor.createFileService 的类型：1 为图片文件服务，其他为附件 */
    private static final String TYPE_ATTACHMENT = "0";
    private static final String TYPE_IMAGE = "1";

    private static volatile FileService attachmentFileService;
    private static volatile FileService imageFileService;

    private FileServiceFactory() {
    }

    /** 文件根目录：数据目录下的 files */
    private static File getRootDir() {
        return new File(HostSettings.dataDir(), "files");
    }

    public static FileService getAttachmentFileService() {
        FileService service = attachmentFileService;
        if (service == null) {
            synchronized (FileServiceFactory.class) {
                service = attachmentFileService;
                if (service == null) {
                    service = wrap(new LocalFileService(getRootDir(), FileServiceExtFactory.getAttachFileServiceExt(),
                            createPreviewService()), TYPE_ATTACHMENT);
                    attachmentFileService = service;
                }
            }
        }
        return service;
    }

    public static FileService getImageFileService() {
        FileService service = imageFileService;
        if (service == null) {
            synchronized (FileServiceFactory.class) {
                service = imageFileService;
                if (service == null) {
                    service = wrap(new LocalFileService(getRootDir(), null, createPreviewService()), TYPE_IMAGE);
                    imageFileService = service;
                }
            }
        }
        return service;
    }

    /** 存储类由设置 fileservice.attach.storage / fileservice.image.storage 指定，未设置为默认的本地存储 */
    public static boolean isDefaultAttachmentFileStorageClass() {
        return System.getProperty("fileservice.attach.storage") == null;
    }

    public static boolean isDefaultImageFileStorageClass() {
        return System.getProperty("fileservice.image.storage") == null;
    }

    private static PreviewService createPreviewService() {
        String className = HostSettings.get(PREVIEW_CLASS_SETTING, PlainPreviewService.class.getName());
        try {
            return (PreviewService) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create preview service " + className, e);
        }
    }

    /** 平台用模块的 FileServiceInterceptor 包装文件服务 */
    private static FileService wrap(FileService target, String type) {
        try {
            Method create = Class.forName(INTERCEPTOR_CLASS).getMethod("createFileService", FileService.class, String.class);
            return (FileService) create.invoke(null, target, type);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
