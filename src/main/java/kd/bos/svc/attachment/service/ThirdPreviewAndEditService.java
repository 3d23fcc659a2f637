/*
 * Hook for a third-party online preview and edit service; both methods default to doing nothing,
 * so an implementation overrides only the calls it handles.
 */
package kd.bos.svc.attachment.service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.svc.attachment.service.args.SaveEditFileArgs;

public interface ThirdPreviewAndEditService {

    default void execute(HttpServletRequest request, HttpServletResponse response) {

    }

    /**
     * 第三方在线文档编辑保存文件
     */
    default void saveEditFile(SaveEditFileArgs saveEditFileArgs) {

    }
}
