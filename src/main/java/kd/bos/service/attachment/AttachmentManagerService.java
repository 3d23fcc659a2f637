/*
 * Connects attachment actions to plugin services that are configured in a cached public parameter,
 * and writes an operation log for each action. The parameter holds a JSON object naming a factory
 * prefix, an app id and a service name, which are called through DispatchServiceHelper. Before
 * data is sent, the attachment list passes through each service's permission check. Before an
 * operation, any service may cancel it. After an operation, the log is saved in its own
 * transaction and then each service is notified. Raw attachment maps or plain paths from an
 * attachment field are turned into AttachmentInfo objects carrying form metadata.
 */
package kd.bos.service.attachment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.attachment.util.AttachmentOpLogUtil;
import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.events.attach.manager.AttachOpEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentModel;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.IAttachmentManagerService;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds no instance state: every call reads the plugin configuration and the RequestContext again,
 * so one instance can serve all requests.
 */
public class AttachmentManagerService implements IAttachmentManagerService {

	private static final Log log = LogFactory.getLog(AttachmentManagerService.class);

	// 工厂命名限定前缀
	private static final String FACTORY_QUALIFIED_PREFIX = "factoryqualifiedprefix";
	// 服务名
	private static final String SERVICE_NAME = "servicename";
	// 应用标识
	private static final String APPID = "appid";
	// 附件操作日志实体
	private static final String ENTITY_BOS_ATTACH_OPLOG = "bos_attachment_oplog";
	// 用户标识
	private static final String FIELD_USER = "user";
	// 用户名
	private static final String FIELD_USERNAME = "username";
	// 组织标识
	private static final String FIELD_ORG = "org";
	// 组织名称
	private static final String FIELD_ORG_NAME = "orgname";
	// 操作类型
	private static final String FIELD_OPTYPE = "optype";
	// 操作时间
	private static final String FIELD_OPTIME = "optime";
	// 客户端类型
	private static final String FIELD_CLIENTTYPE = "clienttype";
	// 文件名称
	private static final String FIELD_FILENAME = "filename";
	// 文件扩展名
	private static final String FIELD_FILEEXT = "fileext";
	// 业务对象标识
	private static final String FIELD_BIZOBJ = "bizobj";
	// 业务对象名称
	private static final String FIELD_BIZOBJ_NAME = "bizobjname";
	// 描述
	private static final String FIELD_DESCRIPTION = "description";
	// 下载路径
	private static final String FIELD_URL = "url";
	//单据编号
	private static final String FIELD_BILLNO = "billno";
	// 文件位置类型
	private static final String FIELD_FILELOCATION = "filelocation";
	// 附件引用方式
	private static final String FIELD_ATTTYPE = "atttype";
	// 附件字段标识
	private static final String FIELD_ATTKEY = "attkey";
	// 附件标识ID
	private static final String FIELD_ATTPKID = "attpkid";
	// 单据标识ID
	private static final String FIELD_BILLPKID = "billpkid";
	// 客户端IP
	private static final String FIELD_CLIENTIP = "clientip";
	// 单据标识ID
	private static final String BILL_PK_ID = "billPkId";

	/**
	 * Resource app name under which the operation log descriptions are looked up by ResManager.
	 */
	private static String BOS_SVC_COMMON = "bos-svc-common";

	/**
	 * Resource app name for the placeholder display name used when a form config is judged blank.
	 */
	private static final String BOS_ATTACHMENT = "bos-attachment";

	/**
	 * Map key for the entity number, read only when the form config gives no entity type id.
	 */
	private static final String ENTITY_NUM = "entityNum";

	/**
	 * Gives an empty list when the public parameters are missing or "managerservice" is blank.
	 * Otherwise the whole JSON object becomes the one element of the list, so callers loop over at
	 * most one service entry.
	 */
	public List<Map<String, Object>> loadServiceList() {
		Map<String, Object> configs = ParameterReader.loadPublicParameterFromCache();
		if (configs == null) {
			return new ArrayList<Map<String, Object>>();
		}
		String serviceInfos = (String) configs.get("managerservice");
		if (StringUtils.isBlank(serviceInfos)) {
			return new ArrayList<>();
		}
		log.debug("附件管理服务注册全局插件:"+serviceInfos);
		// The parsed object is used as a row whose keys are "factoryqualifiedprefix", "appid" and
		// "servicename"; a missing key becomes the string "null" through String.valueOf in the
		// callers.
		Map<String, Object> services = (Map<String, Object>) SerializationUtils.fromJsonString(serviceInfos, Map.class);
		List<Map<String, Object>> serviceList = new ArrayList<Map<String, Object>>();
		serviceList.add(services);
		return serviceList;
	}

	/**
	 * Writes the file-to-bill mapping before any plugin runs. Each service's checkAttachPerm
	 * result then replaces infos, so a later service sees the list as filtered by an earlier one,
	 * and the last result is returned.
	 */
	public List<AttachmentInfo> beforeSendData(List<AttachmentInfo> infos) {
		BillFileMappingWriter.syncWriteFileBillMapping(infos);
		List<Map<String,Object>> serviceList = this.loadServiceList();
		for(Map<String,Object> row: serviceList) {
			String factoryQualifiedPrefix = String.valueOf(row.get(FACTORY_QUALIFIED_PREFIX));
			String appId = String.valueOf(row.get(APPID));
			String serviceName = String.valueOf(row.get(SERVICE_NAME));
            // A failure to serialize infos for the debug log is only logged and never stops the
            // permission call.
            try {
                log.debug("附件服务AttachmentManagerService.beforeSendData前数据 : -----" + JSONUtils.toString(infos));
            } catch (IOException e) {
                log.error(e);
            }
			infos = (List<AttachmentInfo>) DispatchServiceHelper.invokeService(factoryQualifiedPrefix,
					appId, serviceName, "checkAttachPerm", infos);
            try {
                log.debug("附件服务AttachmentManagerService.beforeSendData后数据 : -----" + JSONUtils.toString(infos));
            } catch (IOException e) {
                log.error(e);
            }
		}
		return infos;
	}

	/**
	 * Returns a map whose "enable" is true unless some service cancels. Each service gets a fresh
	 * AttachOpEvent built from the same infos. When several cancel, "cancleMsg" holds the message
	 * from the last one, because each cancel overwrites the key.
	 */
	public Map<String, Object> beforeDoOperation(List<AttachmentInfo> infos,AttachmentOpType opType){
		List<Map<String,Object>> serviceList = this.loadServiceList();

		Map<String,Object> map = new HashMap<String,Object>();
		map.put("enable", true);
		for(Map<String,Object> row: serviceList) {
			String factoryQualifiedPrefix = String.valueOf(row.get(FACTORY_QUALIFIED_PREFIX));
			String appId = String.valueOf(row.get(APPID));
			String serviceName = String.valueOf(row.get(SERVICE_NAME));

			AttachOpEvent event = new AttachOpEvent(opType,infos);
			event = (AttachOpEvent) DispatchServiceHelper.invokeService(factoryQualifiedPrefix, appId, serviceName,
					"checkOpRight", event);

			// No break here, so every configured service still runs after an earlier one cancels.
			if(event.isCancel()) {
				map.put("enable", false);
				map.put("cancleMsg", event.getCancelMsg());
			}
		}

		return map;
	}


	@Override
	public void afterDoOperation(List<AttachmentInfo> infos,AttachmentOpType opType) {
		List<Map<String,Object>> serviceList = this.loadServiceList();
		// 记录操作日志
		this.doLog(infos,opType);

		for(Map<String,Object> row: serviceList) {
			String factoryQualifiedPrefix = String.valueOf(row.get(FACTORY_QUALIFIED_PREFIX));
			String appId = String.valueOf(row.get(APPID));
			String serviceName = String.valueOf(row.get(SERVICE_NAME));
			AttachOpEvent event = new AttachOpEvent(opType,infos);
			DispatchServiceHelper.invokeService(factoryQualifiedPrefix, appId, serviceName,
					"afterDoOperation", event);
		}
	}

	/**
	 * 附件操作日志
	 *
	 * @param infos
	 * @param opType
	 */
	private void doLog(List<AttachmentInfo> infos, AttachmentOpType opType) {

		// A null or empty list writes nothing and opens no transaction.
		if (CollectionUtils.isEmpty(infos)) {
			return;
		}

		// 请求上下文
		RequestContext rc = RequestContext.get();

		Date now = new Date();
		// Sized for every info, but entries skipped by the continue below leave trailing nulls;
		// index counts only the filled slots, and copyOf trims the array to that count before
		// saving.
		DynamicObject[] oplogArr = new DynamicObject[infos.size()];
		int index = 0;
		// Cache from entity number to display name for this call only, so several infos of the
		// same form load its config once.
		Map<String, String> entityIdToDisplayNameMap = new HashMap<>(infos.size());
		for (AttachmentInfo info : infos) {
			DynamicObject attOpLog = BusinessDataServiceHelper.newDynamicObject(ENTITY_BOS_ATTACH_OPLOG);
			attOpLog.set(FIELD_USER, rc.getCurrUserId());
			// Without a logged-in user (id zero or below) the method returns at once, so no log
			// row is saved for any info in the list, not even rows already built.
			if (rc.getCurrUserId() <= 0) {
				return;
			}
			attOpLog.set(FIELD_USERNAME, rc.getUserName());
			attOpLog.set(FIELD_ORG, rc.getOrgId());
			// An org id of zero also aborts the whole log, as does an org that is not found in
			// bos_org just below.
			if (rc.getOrgId() == 0) {
				return;
			}
			QFilter idFilter = new QFilter("id", "=", rc.getOrgId());
			QFilter[] filters = new QFilter[] { idFilter };
			DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "name", filters);
			if (orgObj == null) {
				return;
			}
			attOpLog.set(FIELD_ORG_NAME, orgObj.getLocaleString("name"));
			attOpLog.set(FIELD_OPTYPE, opType.getValue());
			attOpLog.set(FIELD_OPTIME, now);
			attOpLog.set(FIELD_CLIENTTYPE, AttachmentOpLogUtil.converString(info.getClient()));
			attOpLog.set(FIELD_FILENAME, AttachmentOpLogUtil.converString(info.getFileName()));
			attOpLog.set(FIELD_FILEEXT, AttachmentOpLogUtil.getExtFromFileName(attOpLog.getString(FIELD_FILENAME)));
			attOpLog.set(FIELD_BIZOBJ, AttachmentOpLogUtil.converString(info.getEntityNum()));
			// An info without an entity number is dropped: its half-filled object is never stored
			// in oplogArr, and the loop goes on with the next info.
			if (StringUtils.isEmpty(info.getEntityNum())) {
				continue;
			}
			String formDisplayName = getFormDisplayName(entityIdToDisplayNameMap, info.getEntityNum());
			attOpLog.set(FIELD_BIZOBJ_NAME, formDisplayName);
			attOpLog.set(FIELD_CLIENTIP, rc.getLoginIP());
			
			// Only Rename and Mark put text into the description; Rename passes the new file name
			// and Mark passes the remark.
			String param = "";
			if (AttachmentOpType.Rename == opType) {
				param = AttachmentOpLogUtil.converString(info.getFileName());
			}
			if (AttachmentOpType.Mark == opType) {
				param = AttachmentOpLogUtil.converString(info.getMark());
			}
			attOpLog.set(FIELD_DESCRIPTION, genOpDescription(opType,param));
			
			String downloadUrl = AttachmentOpLogUtil.converString(info.getDownloadUrl());
            // The location type is worked out from the download URL first, because getPathFromUrl
            // needs it to pull out the stored path.
            String locationType = AttachmentOpLogUtil.getLocationTypeByUrlV1(downloadUrl);
            String url = AttachmentOpLogUtil.getPathFromUrl(downloadUrl, locationType);
			// Caps the stored path at 450 characters; a 600-character path keeps only its first
			// 450.
			if(url.length() > 450) {
				url = url.substring(0, 450);
			}
			attOpLog.set(FIELD_URL, url);
			attOpLog.set(FIELD_FILELOCATION, locationType);
			attOpLog.set(FIELD_ATTTYPE, AttachmentOpLogUtil.converString(info.getAttSourceType().getValue()));
			attOpLog.set(FIELD_ATTKEY, AttachmentOpLogUtil.converString(info.getAttKey()));
			attOpLog.set(FIELD_ATTPKID, info.getAttPkId());
			attOpLog.set(FIELD_BILLPKID, AttachmentOpLogUtil.convertoLong(info.getBillPkId()));
			attOpLog.set(FIELD_BILLNO, AttachmentOpLogUtil.converString(info.getBillno()));
			
			oplogArr[index++] = attOpLog;
		}
		// 保存日志, 在新事务中保存
		try (TXHandle txHandle = TX.requiresNew()) {
			SaveServiceHelper.save(Arrays.copyOf(oplogArr, index));
		}
	}

	/**
	 * Maps each operation type to a localized message. Types not listed fall to default and get an
	 * empty LocaleString.
	 */
	private LocaleString genOpDescription(AttachmentOpType opType,String param) {
		LocaleString description = new LocaleString();
		switch (opType) {
			case Save:
				description = ResManager.getLocaleString("附件保存成功。", "OpLog_Description_Save", BOS_SVC_COMMON);
				break;
			case Upload:
				description = ResManager.getLocaleString("上传成功。", "OpLog_Description_Upload", BOS_SVC_COMMON);
				break;
			case PreView:
				description = ResManager.getLocaleString("预览成功。", "OpLog_Description_Preview", BOS_SVC_COMMON);
				break;
			case Download:
				description = ResManager.getLocaleString("下载成功。", "OpLog_Description_Download", BOS_SVC_COMMON);
				break;
			case DownloadFromUrl:
				description = ResManager.getLocaleString("通过链接下载成功。", "OpLog_Description_DownloadUrl", BOS_SVC_COMMON);
				break;
			case Remove:
				description = ResManager.getLocaleString("删除成功。", "OpLog_Description_Remove", BOS_SVC_COMMON);
				break;
			case Mark:
				description = ResManager.getLocaleString("备注：", "OpLog_Description_Mark_v2", BOS_SVC_COMMON);
				// Appends the parameter to the text of every locale. For a Mark with remark
				// "draft", "备注：" becomes "备注：draft".
				for(Map.Entry<String, String> entry : description.entrySet()){
					String value = entry.getValue();
					description.setItem(entry.getKey(),String.format(value+"%s", param));
				}
				break;
			case Rename:
				description = ResManager.getLocaleString("重命名为：", "OpLog_Description_Rename_v2", BOS_SVC_COMMON);
				for(Map.Entry<String, String> entry : description.entrySet()){
					String value = entry.getValue();
					description.setItem(entry.getKey(),String.format(value+"%s", param));
				}
				break;
			default:
				break;

		}
		return description;
	}

	/**
	 * 获取表单显示名称
	 *
	 * @param entityIdToDisplayNameMap
	 * @param entityNum
	 * @return
	 */
	private String getFormDisplayName(Map<String, String> entityIdToDisplayNameMap, String entityNum) {
		if (entityIdToDisplayNameMap.get(entityNum) != null) {
			return entityIdToDisplayNameMap.get(entityNum);
		}
		FormConfig formConfig;
		String formConfigStr="";
		try {
			MetadataService metadataService =(MetadataService) ServiceFactory.getService("MetadataService");
			formConfigStr=metadataService.loadFormConfig(entityNum);
			if(StringUtils.isBlank(formConfigStr)){
				entityIdToDisplayNameMap.put(entityNum, entityNum);
				return entityNum;
			}
			formConfig= (FormConfig)ControlTypes.fromJsonStringToObj(formConfigStr);

		} catch (Exception e) {
			log.error(e);
			try {
				formConfig=SerializationUtils.fromJsonString(formConfigStr,FormConfig.class);
			} catch (Exception e1) {
				log.error(e1);
				entityIdToDisplayNameMap.put(entityNum, entityNum);
				return entityNum;
			}
		}
		// A parsed config judged blank by StringUtils.isBlank gets a localized placeholder name,
		// which is cached like a real caption.
		if (StringUtils.isBlank(formConfig)) {
			String val = ResManager.loadKDString("空对象","AttachmentOptLog_1",BOS_ATTACHMENT);
			entityIdToDisplayNameMap.put(entityNum, val);
			return val;
		}
		// The form caption in the current locale is the display name; it is cached so later infos
		// of the same form skip the metadata load.
		String localeValue = formConfig.getCaption().getLocaleValue();
		entityIdToDisplayNameMap.put(entityNum, localeValue);
		return localeValue;
	}

	/**
	 * Although the list is typed as maps, each element is tested at run time: a Map is read field
	 * by field, and anything else is taken as a download path. The output keeps the input order
	 * and size.
	 */
	public List<AttachmentInfo> packageAttachmentInfo(List<Map<String, Object>> attachs, AttachmentModel attachmentModel) {
		List<AttachmentInfo> resultList = new ArrayList<>(attachs.size());
		for(Object attach:attachs){
			AttachmentInfo attachmentInfo;
			if (attach instanceof Map){
				attachmentInfo = getAttachmentInfo(attachmentModel, (Map) attach);
			}else{
				attachmentInfo = createNewAttachmentInfoWithUrl(attachmentModel, attach);
			}
			resultList.add(attachmentInfo);
		}
		return resultList;
	}

	/**
	 * The attachment is given only as a path, so the file name, extension and download URL all
	 * come from String.valueOf(attach). Entity and app come from the form config of the model's
	 * name, and create and modify times are the same moment.
	 */
	private AttachmentInfo createNewAttachmentInfoWithUrl(AttachmentModel attachmentModel, Object attach) {
		Date now = new Date();
		RequestContext rc = RequestContext.get();
		FormConfig formConfig = FormMetadataCache.getFormConfig(attachmentModel.getName());
		String entityNum = formConfig.getEntityTypeId();
		String appId = formConfig.getAppId();
		String path = String.valueOf(attach);
		AttachmentInfo attachmentInfo = new AttachmentInfo();
		attachmentInfo.setAttSourceType(AttachmentType.attachmentfield);
		attachmentInfo.setFieldType(attachmentModel.getFieldType());
		attachmentInfo.setFieldKey(attachmentModel.getKey());
		attachmentInfo.setFileName(AttachmentOpLogUtil.getFileName(path));
		attachmentInfo.setExt(AttachmentOpLogUtil.getFileExt(path));
		attachmentInfo.setEntityNum(entityNum);
		attachmentInfo.setAppId(appId);
		attachmentInfo.setAttKey(attachmentModel.getKey());
		attachmentInfo.setBillPkId(attachmentModel.getBillPkId());
		attachmentInfo.setDownloadUrl(path);
		attachmentInfo.setCreateTime(now);
		attachmentInfo.setCreateUserId(rc.getUserId());
		attachmentInfo.setModifyTime(now);
		attachmentInfo.setBillno(attachmentModel.getBillno());
		return attachmentInfo;
	}


	/**
	 * Prefers the entity number from the form config and falls back to the map's "entityNum" only
	 * when the config has none. "size" must be present, since it is parsed from its string form:
	 * 1024 or "1024" both give 1024.
	 */
	private AttachmentInfo getAttachmentInfo(AttachmentModel attachmentModel, Map attach) {
		RequestContext rc = RequestContext.get();
		Date now = new Date();
		AttachmentInfo attachmentInfo = new AttachmentInfo();
		// 从表单配置中获取entityNum和appId
		FormConfig formConfig = FormMetadataCache.getFormConfig(attachmentModel.getName());
		String entityNum = formConfig.getEntityTypeId();
		String appId = formConfig.getAppId();

		Map attMap = attach;
		attachmentInfo.setAttSourceType(AttachmentType.attachmentfield);
		attachmentInfo.setEntityNum(entityNum!=null? entityNum:(String) attMap.get(ENTITY_NUM));
		attachmentInfo.setAttKey(attachmentModel.getKey());
		attachmentInfo.setBillPkId((String)attMap.get(BILL_PK_ID));
		attachmentInfo.setAttPkId((Long)attMap.get("attPkId"));
		attachmentInfo.setExt((String)attMap.get("type"));
		attachmentInfo.setFileName((String)attMap.get("name"));
		attachmentInfo.setFileSize(Long.parseLong(attMap.get("size").toString()));
		attachmentInfo.setDownloadUrl(attMap.get("url") == null? "" : (String)attMap.get("url"));
		// The preview URL is the download URL with "download.do" swapped for "preview.do", so
		// ".../download.do?path=a" becomes ".../preview.do?path=a"; an empty download URL gives an
		// empty preview URL.
		attachmentInfo.setPreviewUrl(attachmentInfo.getDownloadUrl().replace("download.do", "preview.do"));
		// 附件备注信息
		attachmentInfo.setMark(attMap.get("description") == null? "" : (String)attMap.get("description"));
		attachmentInfo.setAppId(appId);
		attachmentInfo.setFieldType(attachmentModel.getFieldType());
		attachmentInfo.setFieldKey(attachmentModel.getKey());
		// Time rules: "createdate" as a Date or as epoch milliseconds replaces the current time,
		// any other type keeps it, and "uploadTime", when present, wins over both.
		if (attMap.containsKey("createdate")) {
			now=new Date();
			Object createdate = attMap.get("createdate");
			if(createdate instanceof Date){
				now = (Date)createdate;
			}
			if (createdate instanceof Long){
				now = new Date((Long) createdate);
			}
		}
		if (attMap.containsKey("uploadTime")) {
			now = new Date((Long) attMap.get("uploadTime"));
		}
		attachmentInfo.setCreateTime(now);
		attachmentInfo.setCreateUserId(rc.getUserId());
		attachmentInfo.setModifyTime(now);
		attachmentInfo.setBillno(attachmentModel.getBillno());
		// The client is "web" when the model says web and "mobile" in every other case; doLog
		// later stores this as the client type.
		attachmentInfo.setClient(attachmentModel.isWeb() ? "web" : "mobile");
		return attachmentInfo;
	}

	/**
	 * Exposes the same mapping write that beforeSendData performs, for callers that need it
	 * without the permission checks.
	 */
	public void syncWriteFileBillMapping(List<AttachmentInfo> infos) {
		BillFileMappingWriter.syncWriteFileBillMapping(infos);
	}
}
