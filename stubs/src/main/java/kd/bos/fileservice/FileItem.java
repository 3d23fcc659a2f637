// 平台替身：待上传的文件：文件名、存放路径、内容流及所属应用/表单等信息。
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileItem {

    private String fileName;
    private String path;
    private InputStream inputStream;
    private String appId;
    private String fId;
    private String type;
    private String pageId;
    private boolean createNewFileWhenExists;
    private File[] tempFiles;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFId() {
        return fId;
    }

    public void setFId(String fId) {
        this.fId = fId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /** 路径上已有文件时另取新文件名，而不是覆盖 */
    public boolean isCreateNewFileWhenExists() {
        return createNewFileWhenExists;
    }

    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }

    /** 随本文件项一起在 close 时删除的临时文件 */
    public void setTempFiles(File[] tempFiles) {
        this.tempFiles = tempFiles;
    }

    /** 关闭内容流，删除临时文件 */
    public void close() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // 已关闭或无法关闭，无需处理
            }
        }
        if (tempFiles != null) {
            for (File f : tempFiles) {
                if (f != null) {
                    f.delete();
                }
            }
        }
    }
}
