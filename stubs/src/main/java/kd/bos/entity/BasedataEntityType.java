// 平台替身：基础资料的主实体类型：编码字段与名称字段。
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    private String numberProperty;
    private String nameProperty;

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }
}
