/*
 * Holds a print task result as a plain bean that PrtTaskResultServiceHelper fills from JSON, and
 * that PrintPermissionUtil and PrintFileUtil read. The user id is matched against the requester,
 * and the form and app ids drive the permission check. The disk type chooses the store from which
 * each attach's file path is read.
 */
package kd.bos.svc.util.print;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印任务的结果：发起打印的用户、单据所在表单与应用，结果文件的存储类型（"2" 为临时文件缓存，其他为附件文件服务）和各结果文件。
 */
public class PrtTaskResult {

    private String userId;
    private String formId;
    private String appId;
    private String diskType;
    /**
     * Starts as an empty list, so iteration over getAttach never meets null.
     */
    private List<Attach> attach = new ArrayList<>();

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDiskType() {
        return diskType;
    }

    public void setDiskType(String diskType) {
        this.diskType = diskType;
    }

    public List<Attach> getAttach() {
        return attach;
    }

    public void setAttach(List<Attach> attach) {
        // A null argument is replaced with a new empty list so getAttach stays non-null; a
        // non-null list is stored as given, not copied.
        this.attach = attach == null ? new ArrayList<>() : attach;
    }

    /**
     * 一个结果文件：标识、存放路径、文件名
     */
    public static class Attach {

        private String attachId;
        private String filePath;
        private String fileName;

        public String getAttachId() {
            return attachId;
        }

        public void setAttachId(String attachId) {
            this.attachId = attachId;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
    }
}
