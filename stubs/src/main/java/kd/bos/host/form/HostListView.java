// 平台替身：列表视图：页面上有单据列表控件，记着列表的过滤条件。
package kd.bos.host.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;

public class HostListView extends HostFormView implements IListView {

    private List<QFilter> filters = new ArrayList<>();

    HostListView(String pageId, FormLayout layout, FormShowParameter showParameter, String parentPageId) {
        super(pageId, layout, showParameter, parentPageId);
    }

    /** 过滤面板给出的条件（插件的 setFilter 在其副本上追加） */
    List<QFilter> getFilters() {
        return filters;
    }

    void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }
}
