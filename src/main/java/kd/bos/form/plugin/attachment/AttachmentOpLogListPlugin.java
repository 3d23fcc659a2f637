/*
 * A list plugin for the attachment operation log. It limits the query to records whose
 * organization, user and business object names are all present, and rejects time ranges longer
 * than the configured month limit. While rows are being packaged for display, an empty bill number
 * is shown as the "空" (empty) text of the current language.
 */
package kd.bos.form.plugin.attachment;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.lang.Lang;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.svc.util.TimeFilterLimitUtils;

public class AttachmentOpLogListPlugin extends AbstractListPlugin {
	private static final String BOS_ATTACHMENT = "bos-attachment";
	@Override
	public void setFilter(SetFilterEvent e) {
		
		List<QFilter> qfilters = e.getQFilters();
		List<String> timeFieldList = new ArrayList<String>(10);
		timeFieldList.add("optime");
		
		//查询附件操作日志时，过滤操作人、组织、业务对象为空的记录
		if (qfilters.size() > 0) {
			// Only the first filter is extended; when the list has no filters, no non-null
			// conditions are added.
			qfilters.get(0)
				.and(new QFilter("org.name","is not null", null))
				.and(new QFilter("user.name", "is not null", null))
				.and(new QFilter("bizobj.name", "is not null",null));
		}
		
		// The check looks at conditions on "optime"; the error message formats in the allowed
		// number of months.
		if (!TimeFilterLimitUtils.check(qfilters, timeFieldList)) {
            throw new KDBizException(String.format(ResManager.loadKDString("时间查询范围不能超过%d个月", "LogOperactionListPlugin_0", "bos-log-formplugin", new Object[0]), TimeFilterLimitUtils.getQueryMonthInterval()));
		}
	}
	
	@Override
	public void packageData(PackageDataEvent e) {
		String key = ((AbstractColumnDesc)e.getSource()).getKey();
		
		//单据编号的值为中文“空”时也按空值处理
		String billNullTmpStr = ResManager.loadKDString(Lang.zh_CN, "空", "AttachmentOptLog_2", BOS_ATTACHMENT, new Object[0]);
		Object formatValue = e.getFormatValue();
		// A bill number stored as the Simplified Chinese "空" counts as empty, so it is re-rendered
		// in the user's language.
		boolean isBillNoHisNull = key.equals("billno") && formatValue != null && StringUtils.equals(billNullTmpStr, formatValue.toString());

		// 单据编号为空时，显示为当前语言的“空”
		boolean isObj = key.equals("bizobj.name");
		boolean isBillNo = key.equals("billno");
		boolean isUserName = key.equals("user.name");
		boolean isOrgName = key.equals("org.name");
		// Four columns are tested, but only billno is replaced; empty organization, user or object
		// names keep their empty value.
		if (((isObj || isBillNo || isUserName || isOrgName) && (e.getFormatValue() == null || StringUtils.isEmpty(e.getFormatValue().toString()))) || isBillNoHisNull) {
			if (isBillNo)
				e.setFormatValue(ResManager.loadKDString("空", "AttachmentOptLog_2", BOS_ATTACHMENT, new Object[0]));
		}
	}
}
