/*
 * Web API that returns attachment details for one bill. doCustomService runs four steps in order
 * on per-instance state. validParam fills the request fields, and prepareProperty resolves the
 * entity number, the app and which keys are panel keys or field keys. checkPermission tests form
 * view and field read rights for the context user, and loadAttInfo builds one map per attachment
 * with key, id, name, size and download URL. A failed step returns ApiResult.fail with the
 * gathered messages, and any thrown exception returns it with the exception text.
 */
package kd.bos.service.webapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;

/**
 * 实现功能：获取单据上的附件信息 实现描述：通过表单内码，分别获取 1、表单附件面板上的附件信息 2、表单上字段标识的附件列表 a. 传入参数 entityNumber：实体编码/formNumber：表单编码（必填其中一个）
 * billPkId :单据内码（必填）；权限按当前上下文中的用户校验
 * attType: 附件框类型 1、attachmentpanel-附件面板 2、attachmentfield-字段附件（默认值attachmentpanel） attKeys: 附件标识（非必填，默认取所有key）
 */
public class AttachmentWebApiPlugin implements IBillWebApiPlugin {

	private static final Log log = LogFactory.getLog(AttachmentWebApiPlugin.class);
	private static final String FATTACHMENTPANEL = "fattachmentpanel";
	// APIRequest
	private String formNumber = null;
	private String entityNumber = null;
	private String userId = null;
	private Object billPkId = null;
	/**
	 * Keys as sent, before classifying; the list stays empty when attKeys is not sent.
	 */
	private List<Object> attKeys = new ArrayList<>();

	// 附件key分类
	private List<Object> attFieldKeys = new ArrayList<>();
	/**
	 * Filled by classifyAttType. These lists and errMsgBuild are appended to and never cleared in
	 * this class.
	 */
	private List<Object> attPanelKeys = new ArrayList<>();

	// 默认取面板类型
	private AttachmentType type = AttachmentType.attachmentpanel;

	private String appNum = null;
	private StringBuilder errMsgBuild = new StringBuilder();
	private boolean success = true;

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		try {
			// 参数校验
			if (!validParam(params)) {
				// validParam stops at its first failure, so the returned text holds only one
				// message.
				return ApiResult.fail(errMsgBuild.toString());
			}

			// 元数据获取参数
			prepareProperty();

			// 权限校验
			if (!checkPermission()) {
				return ApiResult.fail(errMsgBuild.toString());
			}

			// 加载数据
			List<?> data = loadAttInfo();
			log.info("load attachment info: " + SerializationUtils.toJsonString(data));

			return ApiResult.success(data);
		} catch (Exception e) {
			// This covers metadata lookups, the missing-entity KDException, parsing userId as a
			// number and cast errors; the client gets only the message text.
			return ApiResult.fail(e.getMessage());
		}
	}

	/**
	 * 校验请求参数
	 */
	private boolean validParam(Map<String, Object> params) {
		if (params == null) {
			errMsgBuild.append(ResManager.loadKDString("未传入参数", "NO_PARAMS", "bos-attachment"));
			success = false;
			return false;
		}

		// When both formNumber and entityNumber are sent, prepareProperty uses entityNumber and
		// ignores formNumber.
		if (StringUtils.isNotBlank(params.get("formNumber"))) {
			formNumber = params.get("formNumber").toString();
		}
		if (StringUtils.isNotBlank(params.get("entityNumber"))) {
			entityNumber = params.get("entityNumber").toString();
		}

		if (StringUtils.isBlank(formNumber) && StringUtils.isBlank(entityNumber)) {
			errMsgBuild.append(ResManager.loadKDString("表单编码或实体编码(formNumber/entityNumber)  未传入。", "NO_FORMENTITYNUMBER",
					"bos-attachment"));
			success = false;
			return false;
		}

		// billPkId is kept as the raw object. It is later turned into text for the query or passed
		// to loadSingle.
		if (!StringUtils.isNotBlank(params.get("billPkId"))) {
			errMsgBuild.append(ResManager.loadKDString("表单内码 (billPkId) 未传入。", "NO_BILLPKID", "bos-attachment"));
			success = false;
			return false;
		}

		billPkId = params.get("billPkId");
		// 权限只按当前上下文中的用户校验，不取请求参数中的用户
		userId = RequestContext.get().getUserId();

		if (StringUtils.isNotBlank(params.get("attType"))) {
			type = AttachmentType.getTypeByValue(params.get("attType").toString());
		}

		// attKeys is cast to a list without checking. Without it the type is forced back to
		// attachmentpanel, so a field request needs explicit keys.
		if (StringUtils.isNotBlank(params.get("attKeys"))) {
			attKeys = (List<Object>) params.get("attKeys");
		} else {
			type = AttachmentType.attachmentpanel;
		}

		// When appId is sent, it becomes the app number and the lookup in prepareProperty is
		// skipped.
		if (StringUtils.isNotBlank(params.get("appId"))) {
			appNum = params.get("appId").toString();
		}

		return true;

	}

	/**
	 * 获取能通过实体编码，表单内码，附件框key能获取到的相关信息
	 */
	private void prepareProperty() {

		// 实体编码不为空时，只按实体分类附件key
		if (StringUtils.isNotBlank(entityNumber)) {
			// On the entity path, keys are classified only when some were sent. The method then
			// returns before the app lookup, so appNum stays whatever appId supplied.
			if (attKeys != null && attKeys.size() > 0) {
				// 分类附件key
				String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
				AbstractMetadata metadata = MetadataDao.readMeta(entityId, MetaCategory.Form);
				classifyAttType(metadata, attKeys);
			}
			return;
		}

		// 表单编码不为空，实体编码为空
		String formId = MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
		AbstractMetadata metadata = MetadataDao.readMeta(formId, MetaCategory.Form);

		// Metadata that is not a form leaves the keys unclassified and entityNumber unset.
		if (metadata instanceof FormMetadata) {
			// A form whose id equals its entity id is single-entity, so entityNumber becomes
			// formNumber; otherwise the main entity's number is looked up by its id.
			FormMetadata formMetadata = (FormMetadata) metadata;
			// 分类附件key
			classifyAttType(metadata, attKeys);

			// 获取实体id
			if (formMetadata.getId().equals(formMetadata.getEntityId())) {
				// 单实体的情况
				entityNumber = formNumber;
			} else if (StringUtils.isNotBlank(formMetadata.getEntityId())) {
				// 多实体（有主实体）的情况
				entityNumber = MetadataDao.getEntityNumberById(formMetadata.getEntityId());
			} else {
				throw new KDException(ResManager.loadKDString("未找到实体", "NO_ENTITY", "bos-attachment"));
			}
		}

		// 获取应用编码
		if (appNum == null) {
			MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
			// appNum is taken from the business app id of the form metadata.
			appNum = metadata.getBizappId();
		}
	}

	/**
	 * 分类附件面板和字段附件两中类型
	 */
	private void classifyAttType(AbstractMetadata meta, List<Object> keys) {
		// Collects the key of each AttachmentPanelAp among the form's items; the loop below uses
		// them to split the keys.
		List<String> attPanels = new ArrayList<String>();
		if (meta instanceof FormMetadata) {
			FormMetadata formMetadata = (FormMetadata) meta;
			List<ControlAp<?>> controls = formMetadata.getItems();
			for (ControlAp<?> control : controls) {
				if (control instanceof AttachmentPanelAp) {
					attPanels.add(control.getKey());
				}
			}
		}
		// Example: keys [p1, f1] on a form with panel p1 give attPanelKeys [p1] and attFieldKeys
		// [f1]. On EntityMetadata a key is a field key only if its field is an AttachmentField.
		// Metadata of neither type adds nothing.
		for (Object key : attKeys) {
			String keyString = key.toString();
			if (meta instanceof EntityMetadata) {
				if (((EntityMetadata) meta).getFieldByKey(keyString) instanceof AttachmentField) {
					attFieldKeys.add(keyString);
				} else {
					attPanelKeys.add(keyString);
				}
			} else if (meta instanceof FormMetadata) {
				if (attPanels.contains(keyString)) {
					attPanelKeys.add(keyString);
				} else {
					attFieldKeys.add(keyString);
				}
			}
		}

	}

	/**
	 * 权限校验
	 * 
	 * @return
	 */
	private boolean checkPermission() {

		// userId must parse as a long. View permission for the app and entity is checked first,
		// and a refusal returns at once.
		PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
		// 表单查看权限
		boolean hasViewPerm = permissionService.hasViewPermission(Long.parseLong(userId), appNum, entityNumber);
		if (!hasViewPerm) {
			errMsgBuild.append(ResManager.loadKDString("您没有“表单”的“访问”权限。", "NO_FORM_PERMISSION", "bos-attachment"));
			success = hasViewPerm;
			return hasViewPerm;
		}

		// 字段附件权限校验
		boolean hasFilePerm = true;
		// Field read rights are checked only for attachmentfield requests with classified field
		// keys; panel requests need only view permission.
		if (type == AttachmentType.attachmentfield && attFieldKeys != null && !attFieldKeys.isEmpty()) {

			// The org for the rule is the bill's main org when the entity defines one, else the
			// context org.
			String mainOrg = EntityMetadataCache.getDataEntityType(entityNumber).getMainOrg();
			long orgId;
			if (StringUtils.isNotBlank(mainOrg)) {
				orgId = getMainOrgId(mainOrg);
			} else {
				orgId = RequestContext.get().getOrgId();
			}
			FieldControlRule rule = PermissionServiceHelper.getFieldControlRule(Long.parseLong(userId), orgId, appNum,
					entityNumber);

			// With no field control rule there are no field restrictions, so access is granted.
			if (rule == null) {
				return hasViewPerm;
			}

			// Every denied key is listed: keys [a, b] with b unreadable give false and a message
			// ending in "b;".
			for (Object key : attFieldKeys) {
				if (rule.getCanNotReadFields().contains(key)) {
					errMsgBuild.append(ResManager.loadKDString("无字段访问权限，字段key:", "NO_FILED_PERMISSION", "bos-attachment"));
					errMsgBuild.append(key).append(';');
					hasFilePerm = false;
				}
			}
		}

		success = hasViewPerm && hasFilePerm;

		return hasViewPerm && hasFilePerm;
	}

	/**
	 * 获取主业务单元，控制字段权限
	 * 
	 * @param mainOrg
	 * @return
	 */
	private long getMainOrgId(String mainOrg) {
		// 读取单据表头
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(billPkId, entityNumber);

		Object orgObj = null;
		long orgId = -1;
		// The main org property may hold a reference object, whose primary key is used, or a Long
		// id. Null or any other type yields -1.
		orgObj = obj.get(mainOrg);
		if (orgObj == null) {
			return orgId;
		}
		if (orgObj instanceof DynamicObject) {
			orgId = Long.parseLong(String.valueOf(((DynamicObject) orgObj).getPkValue()));
		} else if (orgObj instanceof Long) {
			orgId = (Long) orgObj;
		}
		return orgId;
	}

	/**
	 * 获取附件信息
	 * 
	 * @return
	 */
	private List<Map<String, Object>> loadAttInfo() {
		// Slots 0 and 1 filter by bill type and bill id. Slot 2 narrows by panel key and stays
		// null when no panel keys were classified.
		QFilter[] filters = new QFilter[3];// 过滤条件
		List<Map<String, Object>> result = new ArrayList<>();

		if (type == AttachmentType.attachmentpanel) {

			filters[0] = new QFilter("FBillType", "=", entityNumber);
			filters[1] = new QFilter("FInterID", "=", String.valueOf(billPkId));

			// 查询表
			String attEntityNumber = "bos_attachment";

			// 查询字段
			String select = "fattachmentsize,fattachmentpanel,fattachmentname,ffileid,id";

			if (attPanelKeys != null && attPanelKeys.size() > 0) {
				// One key uses an equality filter; several keys use an "in" filter.
				if (attPanelKeys.size() == 1) {
					filters[2] = new QFilter("fattachmentpanel", "=", attPanelKeys.get(0));
				} else {
					filters[2] = new QFilter("fattachmentpanel", "in", attPanelKeys);
				}
			}
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(attEntityNumber, select, filters);
			for (DynamicObject dynamicObject : dynamicObjects) {
				Map<String, Object> data = new HashMap<>();
				data.put("attKey", String.valueOf(dynamicObject.getString(FATTACHMENTPANEL)));
				data.put("attId", String.valueOf(dynamicObject.get("id")));
				data.put("fileName", dynamicObject.getString("fattachmentname"));
				data.put("size", dynamicObject.get("fattachmentsize"));
				String domainUrl = UrlService.getDomainContextUrl();
				// Example: id 123 gives <domain>/attachment/download.do?id=123&type= followed by
				// the type value.
				String downloadUrl = domainUrl + "/attachment/download.do?id=" + String.valueOf(dynamicObject.get("id"))
						+ "&type=" + type.getValue();
				data.put("downloadUrl", downloadUrl);
				result.add(data);
			}

		} else if (type == AttachmentType.attachmentfield) {

			// With no field keys the result is an empty list.
			if (attFieldKeys != null && !attFieldKeys.isEmpty()) {

				// The field path loads the whole bill and reads each field key as a collection of
				// attachment rows.
				DynamicObject bill = BusinessDataServiceHelper.loadSingle(billPkId,
						EntityMetadataCache.getDataEntityType(entityNumber));

				for (Object field : attFieldKeys) {
					String fieldString = field.toString();
					DynamicObjectCollection collect = bill.getDynamicObjectCollection(fieldString);
					for (DynamicObject dynamicObject : collect) {
						dynamicObject = dynamicObject.getDynamicObject("fbasedataid"); // 附件字段的行经 fbasedataid 引用附件数据
						Map<String, Object> data = new HashMap<>(16);
						data.put("attKey", String.valueOf(fieldString));
						data.put("attId", String.valueOf(dynamicObject.get("id")));
						data.put("fileName", dynamicObject.getString("name"));
						data.put("size", dynamicObject.get("size"));
						String domainUrl = UrlService.getDomainContextUrl();
						String downloadUrl = domainUrl + "/attachment/download.do?id="
								+ String.valueOf(dynamicObject.get("id")) + "&type=" + type.getValue();
						data.put("downloadUrl", downloadUrl);
						result.add(data);
					}
				}
			}

		}
	// The list is empty when the query or the fields find nothing.
	return result;
	}
}
