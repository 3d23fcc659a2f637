package kd.bos.svc.attachment;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

/**
 * 附件服务的 SDK 模块声明，发布 kd.bos.service.attachment 与 kd.bos.servicehelper.attachment 包。
 */
@SdkModule(name = "kd.bos.svc.attachment",
        desc = "附件模块",
        includePackages = { "kd.bos.service.attachment", "kd.bos.servicehelper.attachment" })
public class AttachmentModule implements Module {
}
