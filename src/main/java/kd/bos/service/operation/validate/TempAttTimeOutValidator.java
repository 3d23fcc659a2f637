/*
 * Stops an operation when temporary attachments uploaded to the form have expired. validate reads
 * two optional option variables holding JSON. AttachmentField gives a page id, and the attachment
 * field service returns that page's timed-out attachment records. AttachmentPanel lists uploaded
 * files per panel, and each file is checked against the temp file cache. The names of all expired
 * files are appended under one header, and a single error with the AttTimeout code goes on the
 * first data entity only.
 */
package kd.bos.service.operation.validate;

import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidataErrorCode;
import kd.bos.mservice.svc.attach.IAttachmentFieldModelProxy;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;

public class TempAttTimeOutValidator extends AbstractValidator {

	@Override
	public void validate() {

		if (getDataEntities().length <= 0) {
			return;
		}

		/**
		 * 为了防止特殊情况禁用验证器
		 */
		if (Boolean.parseBoolean(System.getProperty("op.tempattvalidator.disable"))) {
			return;
		}

		// Errors always go on the first entity, even when the operation carries several.
		ExtendedDataEntity entity = getDataEntities()[0];
		Boolean hasTimeoutAtt = false;
		StringBuilder timeoutMessage = new StringBuilder(ResManager.loadKDString("临时附件已超时，请重新上传以下文件:\r\n",
				"TempAttTimeOutValidator_0", "bos-mservice-operation"));

		// 1.单据附件字段校验
		if (this.getOption().containsVariable("AttachmentField")) {
			String attachmentFieldString = this.getOption().getVariableValue("AttachmentField");
			@SuppressWarnings("unchecked")
			Map<String, Object> attachmentField = (Map<String, Object>) SerializationUtils
					.fromJsonString(attachmentFieldString, Map.class);
			IAttachmentFieldModelProxy attachmentFieldService = ServiceFactory
					.getService(IAttachmentFieldModelProxy.class);
			// The JSON must contain PageId; if the key is missing, toString throws.
			String pageId = attachmentField.get("PageId").toString();
			
			List<DynamicObject> timeOutAttList = attachmentFieldService.getTimeOutAttList(pageId);
			
			if (!CollectionUtils.isEmpty(timeOutAttList)) {
				for (DynamicObject attDynamicObj : timeOutAttList) {
					timeoutMessage.append(attDynamicObj.getLocaleString("name").getLocaleValue()).append("\r\n");
					hasTimeoutAtt = true;
				}
			}
		}

		// 2.单据附件面板校验
		if (this.getOption().containsVariable("AttachmentPanel")) {
			String attachmentPanelString = this.getOption().getVariableValue("AttachmentPanel");
			@SuppressWarnings("unchecked")
			Map<String, Object> attachmentPanel = (Map<String, Object>) SerializationUtils
					.fromJsonString(attachmentPanelString, Map.class);
			@SuppressWarnings("unchecked")
			Map<String, Object> attachmentInfo = (Map<String, Object>) attachmentPanel.get("AttachmentInfo");
			// AttachmentInfo maps each panel key to a list of attachment maps, whose url and name
			// entries are read below.
			for (Map.Entry<String, Object> info : attachmentInfo.entrySet()) {
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> attachments = (List<Map<String, Object>>) info.getValue();
				for (Map<String, Object> attach : attachments) {
					String tempUrl = (String) attach.get("url");
					// Only URLs containing configKey are looked up in the temp file cache, so
					// blank or other URLs are never reported as expired.
					if(StringUtils.isNotBlank(tempUrl) && tempUrl.contains("configKey")) {
						TempFileCache downLoad = CacheFactory.getCommonCacheFactory().getTempFileCache();
						if(!downLoad.exists(tempUrl)) {
							timeoutMessage.append(attach.get("name")).append("\r\n");
							hasTimeoutAtt = true;
						}
					}
				}
			}
		}

		// With no timeouts, no error is added and the operation goes on unchanged.
		if (hasTimeoutAtt) {
			entity.setValidataErrorCode(ValidataErrorCode.AttTimeout);
			this.addErrorMessage(entity, timeoutMessage.toString());
		}

	}

}
