// 平台替身：实体元数据中的字段：标识。
package kd.bos.metadata.entity.commonfield;

public class Field {

    private final String key;

    public Field(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
