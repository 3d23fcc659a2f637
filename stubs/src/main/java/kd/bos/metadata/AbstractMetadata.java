// 平台替身：设计时元数据的基类：标识与所属应用。
package kd.bos.metadata;

public abstract class AbstractMetadata {

    private final String id;
    private final String bizappId;

    protected AbstractMetadata(String id, String bizappId) {
        this.id = id;
        this.bizappId = bizappId;
    }

    public String getId() {
        return id;
    }

    public String getBizappId() {
        return bizappId;
    }
}
