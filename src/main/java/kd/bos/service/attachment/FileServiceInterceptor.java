/*
 * Wraps a FileService in an AttachFileService and exposes it through a JDK dynamic proxy, so every
 * call passes through invoke. Most calls reach the AttachFileService wrapper, but default
 * interface methods other than moveTempFile and getFileSize go straight to the wrapped service.
 * Exceptions are unwrapped so callers see the underlying error instead of reflection or
 * AttachFileException wrappers.
 */
package kd.bos.service.attachment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import kd.bos.attachment.manage.AttachManageService;
import kd.bos.attachment.manage.ImageManageService;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileService;

/**
 * FileService 接口代理拦截器
 */
public class FileServiceInterceptor implements InvocationHandler{

    private AttachFileService targetService = null;
	public FileServiceInterceptor(AttachFileService attachFileService){
        targetService = attachFileService;
    }

    /**
     * 创建文件服务对象
     * @param fileService 目标文件服务对象
     * @param type 1表示为图片文件服务，其他为附件服务
     * @return FileService 接口
     */
    public static FileService createFileService(FileService fileService,String type){
	    AttachFileService attachFileService;
	    if ("1".equals(type)){
            attachFileService = new AttachFileService(fileService, new ImageManageService());
        }else{
            attachFileService = new AttachFileService(fileService, new AttachManageService());
        }
        //获取动态代理
        ClassLoader classLoader = attachFileService.getClass().getClassLoader();
        // The cast below succeeds only if one of these interfaces is FileService.
        Class[] interfaces = attachFileService.getClass().getInterfaces();
        InvocationHandler handler = new FileServiceInterceptor(attachFileService);
        //创建代理类对象
        return (FileService)Proxy.newProxyInstance(classLoader, interfaces, handler);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            Object result;
            //接口的默认方法交给目标文件服务执行
            //moveTempFile是FileService要实现的方法，不能用默认的实现
            //getFileSize要经附件服务把编号换成真实路径
            if (method.isDefault() && !StringUtils.equals(method.getName(),"moveTempFile") && !StringUtils.equals(method.getName(),"getFileSize") ) {
                FileService fileService = targetService.getTargetService();
                result = method.invoke(fileService,args);
            } else {
                result = method.invoke(targetService,args);
            }
            return result;
        } catch (InvocationTargetException e) {
            // The reflective call wraps whatever the method threw; the cause is rethrown, and an
            // AttachFileException is further replaced by its target.
            Throwable targetException = e.getTargetException();
            if (targetException instanceof AttachFileException) {
                throw ((AttachFileException)targetException).getTarget();
            }
            throw targetException;
        }catch (AttachFileException e){
            throw e.getTarget();
        }
    }

}
