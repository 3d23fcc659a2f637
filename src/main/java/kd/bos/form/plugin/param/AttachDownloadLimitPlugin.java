/*
 * Reacts to a click on the btnok button by calling the inherited confirmParam with "download".
 * Clicks whose source is not a Button are ignored.
 */
package kd.bos.form.plugin.param;

import java.util.EventObject;

import kd.bos.form.control.Button;

/**
 * 附件下载限制
 */
public class AttachDownloadLimitPlugin extends AttachUploadLimitPlugin {


	@Override
	public void click(EventObject evt) {
		if (!(evt.getSource() instanceof Button))
			return;
		Button btn = (Button) evt.getSource();
		if ("btnok".equals(btn.getKey())) {
			confirmParam("download");
		}
	}
}
