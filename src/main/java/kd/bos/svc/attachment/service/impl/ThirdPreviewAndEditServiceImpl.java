/*
 * Fallback that ThirdPreviewAndEditServiceFactory returns when no implementation class is
 * configured; it writes nothing to the response and keeps the interface's empty save.
 */
package kd.bos.svc.attachment.service.impl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.svc.attachment.service.ThirdPreviewAndEditService;

public class ThirdPreviewAndEditServiceImpl implements ThirdPreviewAndEditService {

    private static final Log log = LogFactory.getLog(ThirdPreviewAndEditServiceImpl.class);

    /**
     * 使用具体的第三方预览编辑服务，具体实现类中要处理request和response响应
     */
    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response) {
        // Only the URI is read and logged at debug level; the response is left untouched.
        String requestUri = request.getRequestURI();
        // 默认实现只记录预览或编辑的请求地址
        log.debug("get request uri is:" + requestUri);
    }

}
