/*
 * Declares how a preview result holding a kkfileview preview URL is obtained for an attachment,
 * plus a default extension check that callers can use before asking for a preview.
 */
package kd.bos.svc.attachment.service;

import java.util.Map;

import kd.bos.svc.attachment.service.args.KKFileViewPreviewArgs;

/**
 * 基于文件服务器配置中的kkfileview获取附件预览URL
 */
public interface KKFileViewPreviewService {

    /**
     * 通过文件附件地址获取预览结果，返回结果中包含文件预览的url。
     */
    Map<String, Object> getPreviewResult(KKFileViewPreviewArgs previewArgs);

    /**
     * 通过扩展名判断是否支持kkfileview预览服务预览
     */
    default boolean isSupportFileType(String suffix) {
        // Matching ignores case, so "DOCX" passes; a null suffix, or any extension not listed here
        // such as pdf, returns false.
        return "docx".equalsIgnoreCase(suffix) ||
                "doc".equalsIgnoreCase(suffix) ||
                "pptx".equalsIgnoreCase(suffix) ||
                "ppt".equalsIgnoreCase(suffix) ||
                "xlsx".equalsIgnoreCase(suffix) ||
                "xls".equalsIgnoreCase(suffix) ||
                "ofd".equalsIgnoreCase(suffix);
    }

}
