// 平台替身：列表选中行的集合：取各行的单据、分录、子分录主键。
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    /** 各行的单据主键，按行序去重 */
    public Object[] getPrimaryKeyValues() {
        return collect(ListSelectedRow::getPrimaryKeyValue);
    }

    /** 各行的分录主键（去重，不含空值） */
    public Object[] getEntryPrimaryKeyValues() {
        return collect(ListSelectedRow::getEntryPrimaryKeyValue);
    }

    /** 各行的子分录主键（去重，不含空值） */
    public Object[] getSubEntryPrimaryKeyValues() {
        return collect(ListSelectedRow::getSubEntryPrimaryKeyValue);
    }

    private Object[] collect(Function<ListSelectedRow, Object> getter) {
        List<Object> values = new ArrayList<>();
        for (ListSelectedRow row : this) {
            Object v = getter.apply(row);
            if (v != null && !values.contains(v)) {
                values.add(v);
            }
        }
        return values.toArray();
    }
}
