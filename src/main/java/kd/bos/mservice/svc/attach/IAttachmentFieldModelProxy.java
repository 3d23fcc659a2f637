package kd.bos.mservice.svc.attach;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 附件字段模型服务（服务名 IAttachmentFieldModelProxy）。
 */
public interface IAttachmentFieldModelProxy {

    /**
     * 取页面上已超时的临时附件
     *
     * @param pageId 页面标识
     * @return 已超时的临时附件（bd_attachment）
     */
    List<DynamicObject> getTimeOutAttList(String pageId);
}
