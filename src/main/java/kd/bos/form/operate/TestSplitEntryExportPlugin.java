/*
 * On any property change, reads the first row of the entryentity collection on the bill's data
 * entity and prints whether that row's state reports a business change; prints nothing while the
 * collection has no rows.
 */
package kd.bos.form.operate;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class TestSplitEntryExportPlugin extends AbstractBillPlugIn {
	public void propertyChanged(PropertyChangedArgs e) {
		DynamicObjectCollection entryEntity = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		if (entryEntity.isEmpty()) {
			return;
		}
		DynamicObject dataEntity = entryEntity.get(0);
		DataEntityState dataEntityState = dataEntity.getDataEntityState();
		boolean bizChanged = dataEntityState.isBizChanged();
		System.out.println(bizChanged);
	}
}
