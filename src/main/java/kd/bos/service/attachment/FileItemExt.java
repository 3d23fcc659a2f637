/*
 * Extends the file-service item with attachment-center details that a caller sets before
 * uploading: the source, the organization and whether a digest is computed.
 */
package kd.bos.service.attachment;

import java.io.InputStream;

import kd.bos.fileservice.FileItem;

/**
 * 带附件中心信息的文件项：来源、组织、是否在后台计算摘要。
 */
public class FileItemExt extends FileItem {

    /**
     * Defaults to true, so digests are computed unless a caller turns it off.
     */
    private boolean computeDigest = true;

    /**
     * Starts as Unknown, so an item whose source is never set reports Unknown rather than null.
     */
    private FileSource source = FileSource.Unknown;

    private Long orgId;

    public FileItemExt(String fileName, String path, InputStream in) {
        super(fileName, path, in);
    }

    public boolean isComputeDigest() {
        return computeDigest;
    }

    public void setComputeDigest(boolean computeDigest) {
        this.computeDigest = computeDigest;
    }

    public FileSource getSource() {
        return source;
    }

    public void setSource(FileSource source) {
        this.source = source;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
