/*
 * Serializable carrier for one file in a batch download: its remote url, file name and size, and
 * the bill it belongs to, with getDirName naming the per-bill folder.
 */
package kd.bos.svc.attachment.dto;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class BatchDownloadAttDto implements Serializable {

    /**
     * 远端url
     */
    private String url;

    /**
     * 文件名称
     */
    private String fileName;

    /**
     * 单据编码
     */
    private String billNumber;

    /**
     * 单据id
     */
    private String billPkId;

    /**
     * 文件大小
     */
    private long fileSize;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }

    /**
     * Joins bill number and id as number_id, e.g. "SO001" and "42" give "SO001_42"; a null, empty
     * or whitespace-only number gives just the id, and a null id becomes the text "null".
     */
    public String getDirName(){
        if(StringUtils.isBlank(billNumber)){
            return String.valueOf(billPkId);
        }
        return String.format("%s_%s", billNumber, billPkId);
    }
}
