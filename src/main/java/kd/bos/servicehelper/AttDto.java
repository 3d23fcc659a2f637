/*
 * Carries one file to bind to a bill: its path, the target field or panel key, and its size;
 * genBindingParam turns a list of these into the map that bindingAttachment reads.
 */
package kd.bos.servicehelper;

import java.io.Serializable;

/**
 * 待绑定到单据的附件：文件路径、附件字段或附件面板的标识、文件大小。
 */
public class AttDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 文件路径（文件服务的路径或临时文件地址）
     */
    private String path;

    /**
     * 附件字段或附件面板的标识
     */
    private String attKey;

    /**
     * 文件大小（字节）
     */
    private long size;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAttKey() {
        return attKey;
    }

    public void setAttKey(String attKey) {
        this.attKey = attKey;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
