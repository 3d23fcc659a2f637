/*
 * Pairs the file and user parts of a private-deployment file information reply. Both are set once
 * in the constructor and are not checked for null.
 */
package kd.bos.svc.attachment.wps.pri.dto;

/**
 * WPS私有化部署文件信息回调的应答 {"file":{...},"user":{...}}
 */
public class FileInfoRsp {

    private final WpsFileInfo file;
    private final User user;

    public FileInfoRsp(WpsFileInfo file, User user) {
        this.file = file;
        this.user = user;
    }

    public WpsFileInfo getFile() {
        return file;
    }

    public User getUser() {
        return user;
    }
}
