/*
 * An immutable result of removing an attachment record. It pairs the file's real path with the
 * number of records that referred to that path before the removal.
 */
package kd.bos.attachment.manage;

/**
 * 移除附件记录的结果：文件的真实路径，以及移除前引用该文件的附件记录数。
 */
public class AttachIdentify {

    /**
     * 文件服务上的真实路径
     */
    private final String path;

    /**
     * 移除前引用该文件的附件记录数，不是附件中心登记的文件时为0
     */
    private final int count;

    public AttachIdentify(String path, int count) {
        this.path = path;
        this.count = count;
    }

    public String getPath() {
        return path;
    }

    public int getCount() {
        return count;
    }
}
