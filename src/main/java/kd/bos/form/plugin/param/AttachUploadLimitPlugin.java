/*
 * Form plugin for the attachment upload frequency limits. It fills four fields from the parent
 * page's custom parameters when the data is created. On OK it checks that each limit is blank or a
 * whole number. If so, it returns the four values to the parent and closes; if any value is
 * invalid, it shows a tip and stays open.
 */
package kd.bos.form.plugin.param;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 附件上传限制（频率）配置
 * <p>
 * 父页面（附件参数配置）把已保存的限制内容作为自定义参数传入，确定时把每秒、每分钟、每小时、每天的限制次数
 * 以文本返回给父页面；四项都为空时返回空的 Map，表示不做限制。
 */
public class AttachUploadLimitPlugin extends AbstractFormPlugin {

	private static final String BOS_ATTACHMENT = "bos-attachment";
	private static final String BUTTON_OK = "btnok";
	// 限制每秒、每分钟、每小时、每天的次数
	private static final String[] LIMIT_FIELDS = {"secondlimit", "minutelimit", "hourlimit", "daylimit"};

	@Override
	public void registerListener(EventObject e) {
		// Only the OK button is registered, so click handles no other key.
		this.addClickListeners(BUTTON_OK);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The parent passes the saved limits under the same keys as the form fields; null or empty
		// parameters leave the new form's own values unchanged.
		Map<String, Object> data = this.getView().getFormShowParameter().getCustomParams();
		if (data == null || data.isEmpty()) {
			return;
		}
		for (String field : LIMIT_FIELDS) {
			Object value = data.get(field);
			// A missing key sets the field to an empty string.
			this.getModel().setValue(field, value == null ? "" : value.toString());
		}
	}

	@Override
	public void click(EventObject evt) {
		if (!(evt.getSource() instanceof Button)) {
			return;
		}
		Button btn = (Button) evt.getSource();
		if (BUTTON_OK.equals(btn.getKey())) {
			// The click path always passes "upload"; the download message appears only when
			// another caller passes "download".
			confirmParam("upload");
		}
	}

	/**
	 * 校验并返回限制配置：每项须为空或非负整数
	 *
	 * @param type upload：上传限制；download：下载限制
	 */
	protected void confirmParam(String type) {
		// A LinkedHashMap keeps the returned keys in the order of LIMIT_FIELDS.
		Map<String, String> config = new LinkedHashMap<>();
		boolean allBlank = true;
		for (String field : LIMIT_FIELDS) {
			Object value = this.getModel().getValue(field);
			String limit = value == null ? "" : value.toString().trim();
			// Allows 1 to 18 digits, so every accepted value fits in a long; "-1", "1.5" and a
			// 19-digit number are rejected, while "0" is accepted.
			if (StringUtils.isNotBlank(limit) && !limit.matches("\\d{1,18}")) {
				String tips = "download".equals(type)
						? ResManager.loadKDString("下载限制次数只能填写非负整数。", "AttachUploadLimitPlugin_5", BOS_ATTACHMENT)
						: ResManager.loadKDString("上传限制次数只能填写非负整数。", "AttachUploadLimitPlugin_6", BOS_ATTACHMENT);
				this.getView().showTipNotification(tips);
				// Returns at the first bad field, before anything is sent, and the page stays
				// open.
				return;
			}
			if (StringUtils.isNotBlank(limit)) {
				allBlank = false;
			}
			config.put(field, limit);
		}
		if (allBlank) {
			// When all four are blank the map is emptied, so the parent receives an empty map
			// rather than four empty strings.
			config.clear();
		}
		// The data is handed to the parent before the page closes.
		this.getView().returnDataToParent(config);
		this.getView().close();
	}
}
