/*
 * Carries one attachment operation to attachment manager plugins. The type and the list of
 * attachments are fixed at construction. A plugin that rejects the operation sets cancel, plus an
 * optional message, on the same event object for the caller to check.
 */
package kd.bos.form.control.events.attach.manager;

import java.io.Serializable;
import java.util.List;

import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentOpType;

/**
 * 附件操作事件：交给附件管理插件做操作前校验（可取消）和操作后处理。
 */
public class AttachOpEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 操作类型
     */
    private AttachmentOpType opType;

    /**
     * 操作的附件
     */
    private List<AttachmentInfo> data;

    /**
     * 是否取消操作
     */
    private boolean cancel;

    /**
     * 取消操作的提示
     */
    private String cancelMsg;

    /**
     * Keeps the given list reference, so later changes to that list are seen through getData.
     */
    public AttachOpEvent(AttachmentOpType opType, List<AttachmentInfo> data) {
        this.opType = opType;
        this.data = data;
    }

    public AttachmentOpType getOpType() {
        return opType;
    }

    public List<AttachmentInfo> getData() {
        return data;
    }

    /**
     * False until a plugin calls setCancel(true).
     */
    public boolean isCancel() {
        return cancel;
    }

    /**
     * 插件取消操作时调用
     */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /**
     * Null unless a plugin sets a message.
     */
    public String getCancelMsg() {
        return cancelMsg;
    }

    /**
     * 插件取消操作时给出提示
     */
    public void setCancelMsg(String cancelMsg) {
        this.cancelMsg = cancelMsg;
    }
}
