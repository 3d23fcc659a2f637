/*
 * Record lookup for image files. Before a client value is matched as a number, the text after its
 * last dot is removed, so "/abc.png" becomes "abc".
 */
package kd.bos.attachment.manage;

/**
 * 图片文件服务的附件记录服务：图片返回给客户端的是“编号.扩展名”，查找记录时去掉扩展名。
 */
public class ImageManageService extends AttachManageService {

    @Override
    protected String toNumber(String numberOrPath) {
        String number = super.toNumber(numberOrPath);
        int index = number.lastIndexOf('.');
        // With no dot the value is used as is. Only the last dot is cut, so "a.b.png" becomes
        // "a.b".
        return index < 0 ? number : number.substring(0, index);
    }
}
