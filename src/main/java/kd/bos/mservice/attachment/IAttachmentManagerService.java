package kd.bos.mservice.attachment;

import java.util.List;

/**
 * 附件管理微服务（服务名 IAttachmentManagerService）：附件权限标记、操作前校验、操作日志。
 */
public interface IAttachmentManagerService {

    /**
     * 附件操作后：记录附件操作日志，并通知已注册的附件管理插件
     *
     * @param infos  操作的附件
     * @param opType 操作类型
     */
    void afterDoOperation(List<AttachmentInfo> infos, AttachmentOpType opType);
}
