// 平台替身：表单操作基类：在视图上执行，列表上的操作作用于选中的行。
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public abstract class FormOperate {

    private IFormView view;
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    protected abstract OperationResult invokeOperation();

    /** 宿主执行操作的入口 */
    public OperationResult execute() {
        return invokeOperation();
    }
}
