/*
 * Serializable holder of the inputs that a third-party online editor's save call needs, filled
 * either field by field through the setters or all at once through the four-argument constructor.
 */
package kd.bos.svc.attachment.service.args;

import java.io.Serializable;

/**
 * 用于第三方在线文档编辑保存文件接口定义参数
 */
public class SaveEditFileArgs implements Serializable {

    /**
     * Fixed serialization version id; changing it makes previously serialized instances
     * unreadable.
     */
    private static final long serialVersionUID = -3662668700805677837L;

    /**
     * 自定义信息
     */
    private String customEditInfo;

    /**
     * 保存在临时文件中的文档地址
     */
    private String tempUrl;

    /**
     * 保存到服务中的文件名称
     */
    private String name;

    /**
     * 业务数据包ID，非必传
     */
    private String pageId;

    /**
     * Leaves every field null until the setters fill them.
     */
    public SaveEditFileArgs() {
    }

    /**
     * Values are stored as given without checks, so null or blank values are accepted; all four
     * are strings in the order customEditInfo, tempUrl, name, pageId, so swapped arguments still
     * compile.
     */
    public SaveEditFileArgs(String customEditInfo, String tempUrl, String name, String pageId) {
        this.customEditInfo = customEditInfo;
        this.tempUrl = tempUrl;
        this.name = name;
        this.pageId = pageId;
    }

    public String getCustomEditInfo() {
        return customEditInfo;
    }

    public void setCustomEditInfo(String customEditInfo) {
        this.customEditInfo = customEditInfo;
    }

    public String getTempUrl() {
        return tempUrl;
    }

    public void setTempUrl(String tempUrl) {
        this.tempUrl = tempUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
}
