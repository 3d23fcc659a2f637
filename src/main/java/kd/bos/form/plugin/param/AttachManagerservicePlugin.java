/*
 * Edit dialog for three management service settings. afterCreateNewData fills the fields from the
 * caller's custom parameters. A click on btnok returns the values to the parent as a map and
 * closes the dialog.
 */
package kd.bos.form.plugin.param;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 *  附件功能配置--管理服务配置
 */
public class AttachManagerservicePlugin extends AbstractFormPlugin {
	private static final String FIELD_FACTORYQUALIFIEDPREFIX = "factoryqualifiedprefix";
	private static final String FIELD_APPID = "appid";
	private static final String FIELD_SERVICENAME = "servicename";
	private static final String BUTTON_OK = "btnok";

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(new String[] { BUTTON_OK });
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> data = this.getView().getFormShowParameter().getCustomParams();
		// Null or empty parameters leave all three fields at their default values.
		if (data != null && data.size() > 0) {
			this.getModel().setValue(FIELD_FACTORYQUALIFIEDPREFIX, data.get(FIELD_FACTORYQUALIFIEDPREFIX));
			this.getModel().setValue(FIELD_APPID, data.get(FIELD_APPID));
			this.getModel().setValue(FIELD_SERVICENAME, data.get(FIELD_SERVICENAME));
		}

	}
	@Override
	public void click(EventObject evt) {
		if (!(evt.getSource() instanceof Button))
			return;
		Button btn = (Button) evt.getSource();
		if (BUTTON_OK.equals(btn.getKey())) {
			Map<String, Object> config = new LinkedHashMap<String, Object>();
			String factoryqualifiedprefix = (String) getModel().getValue(FIELD_FACTORYQUALIFIEDPREFIX);
			String appId =(String) getModel().getValue(FIELD_APPID);
			String serviceName = (String) getModel().getValue(FIELD_SERVICENAME);
			// The three fields are checked together. If their concatenation is blank, for example
			// three empty strings, config stays empty and the parent receives an empty map.
			if(!StringUtils.isBlank(factoryqualifiedprefix+appId+serviceName)) {
				config.put(FIELD_FACTORYQUALIFIEDPREFIX, factoryqualifiedprefix);
				config.put(FIELD_APPID, appId);
				config.put(FIELD_SERVICENAME, serviceName);
			}
			// The data is handed to the parent before close. LinkedHashMap keeps the keys in
			// prefix, appid, servicename order.
			this.getView().returnDataToParent(config);
			this.getView().close();
		}
	}
	
}
