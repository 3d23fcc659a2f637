// 平台替身：列表单元格数据打包事件：事件源为列，带显示值，插件可改显示值。
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class PackageDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private Object formatValue;

    public PackageDataEvent(Object column, Object formatValue) {
        super(column);
        this.formatValue = formatValue;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
