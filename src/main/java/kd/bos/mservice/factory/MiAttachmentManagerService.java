/*
 * Sample attachment-manager plugin, registered in ServiceFactory as the default for its own simple
 * name. checkOpRight returns the event it receives. checkAttachPerm updates each attachment's
 * visibility flags in place and returns the same list.
 */
package kd.bos.mservice.factory;

import java.util.List;

import kd.bos.form.control.events.attach.manager.AttachOpEvent;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.servicehelper.attachment.IAbstractAttachManagerPlugin;

/**
 * <h1>简单实现 仅作为代码示例</h1>
 */
public class MiAttachmentManagerService implements IAbstractAttachManagerPlugin {
    /**
     * 进行权限控制 有需要可自行实现
     */
    @Override
    public AttachOpEvent checkOpRight(AttachOpEvent event) {
        event.getOpType();
        return event;
    }

    /**
     * 自定义更新附件权限信息
     * 文件名（不含扩展名）为三位0/1时，依次控制预览、下载、删除是否可见
     */
    @Override
    public List<AttachmentInfo> checkAttachPerm(List<AttachmentInfo> data) {
        for (AttachmentInfo attachmentInfo : data) {
            String fileName = attachmentInfo.getFileName();
            // Only the text after the last dot is dropped, e.g. "x.101.pdf" becomes "x.101", which
            // is not three characters long and so is left alone.
            if (fileName != null && fileName.lastIndexOf('.') >= 0) {
                fileName = fileName.substring(0, fileName.lastIndexOf('.'));
            }
            if (fileName != null && fileName.length() == 3 && fileName.matches("^[01]+$")) {
                // Splitting on the empty string yields one element per character: "101" gives 1,
                // 0, 1, so preview is shown, download is hidden and delete is shown.
                String[] fileNames = fileName.split("");
                attachmentInfo.setVisiablePreview("1".equals(fileNames[0]));
                attachmentInfo.setVisiableDownload("1".equals(fileNames[1]));
                attachmentInfo.setVisiableDelete("1".equals(fileNames[2]));
            }
        }
        return data;
    }

    /**
     * 操作后的结果事件,可以实现日志记录。
     */
    @Override
    public void afterDoOperation(AttachOpEvent event) {
        List<AttachmentInfo> data = event.getData();
        for (AttachmentInfo info : data) {
        }
    }

}
