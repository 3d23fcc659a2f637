package kd.bos.servicehelper.attachment;

import java.util.List;

import kd.bos.form.control.events.attach.manager.AttachOpEvent;
import kd.bos.mservice.attachment.AttachmentInfo;

/**
 * 附件管理插件：在附件参数“managerservice”中登记，由附件管理服务按方法名调用。
 */
public interface IAbstractAttachManagerPlugin {

    /**
     * 操作前校验权限，不允许时设置 event 的取消标记和提示
     *
     * @param event 附件操作事件
     * @return 处理后的事件
     */
    AttachOpEvent checkOpRight(AttachOpEvent event);

    /**
     * 附件发往客户端前更新预览、下载、删除的可见性
     *
     * @param data 附件信息
     * @return 处理后的附件信息
     */
    List<AttachmentInfo> checkAttachPerm(List<AttachmentInfo> data);

    /**
     * 附件操作后的处理
     *
     * @param event 附件操作事件
     */
    void afterDoOperation(AttachOpEvent event);
}
