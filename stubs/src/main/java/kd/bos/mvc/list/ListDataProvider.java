// 平台替身：列表取数器：按列表的实体、所选字段与过滤条件查出行，再按起始行与行数分页。
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {

    private String entityId;
    private String selectFields;
    private QFilter[] qFilters;

    /** 宿主创建列表时设置：实体、所选字段、过滤条件 */
    public void setQueryInfo(String entityId, String selectFields, QFilter[] qFilters) {
        this.entityId = entityId;
        this.selectFields = selectFields;
        this.qFilters = qFilters;
    }

    /** 从第 start 行起取 limit 行；limit 不大于 0 时取到末尾 */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = QueryServiceHelper.query(entityId, selectFields, qFilters);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        int from = Math.max(start, 0);
        int to = limit <= 0 ? all.size() : Math.min(all.size(), from + limit);
        for (int i = from; i < to; i++) {
            page.add(all.get(i));
        }
        return page;
    }
}
