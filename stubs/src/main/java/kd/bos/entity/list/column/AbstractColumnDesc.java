// 平台替身：列表列的描述：列标识（字段名，可带点号引用）。
package kd.bos.entity.list.column;

public class AbstractColumnDesc {

    private final String key;

    public AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
