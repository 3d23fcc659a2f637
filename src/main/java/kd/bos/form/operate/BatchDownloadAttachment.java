/*
 * Collects the attachments of the bills selected in a list view and, once the user confirms, packs
 * them into one zip file for download. invokeOperation finds the selection level (merged rows,
 * bill head, entry or subentry), gathers one BatchDownloadAttDto per file, checks the file count
 * and total size, and shows a confirm box. The DTO list and entity number are kept in the page
 * cache between calls. confirmCallBack and, when a password is required, closedCallBack read them
 * back and call continueDownload. continueDownload checks permission, builds the zip through the
 * file service, stores it in the temp file cache, caches the permission parameters for that temp
 * file in the distributed cache and starts the browser download.
 */
package kd.bos.form.operate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.attachment.util.AttachExceptionHandler;
import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.exception.KDException;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.attachment.util.AttachmentManageUtil;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.svc.attachment.dto.AttachmentEntityRelation;
import kd.bos.svc.attachment.dto.BatchDownloadAttDto;
import kd.bos.svc.attachment.dto.LocationLevel;
import kd.bos.svc.attachment.dto.QueryRange;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.utils.EncryptDownloadUtil;
import kd.bos.web.actions.utils.FilePremissionUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 表单批量下载附件
 */
public class BatchDownloadAttachment extends FormOperate implements IConfirmCallBack,ICloseCallBack {

	/**
	 * Resource project name passed to every ResManager.loadKDString call for the localized
	 * messages.
	 */
	private static final String BOS_ATTACHMENT = "bos-attachment";
	/**
	 * Callback id of the confirm box; confirmCallBack acts only on events carrying this id.
	 */
	private static final String CONTINUE_DOWNLOAD = "continue_download";
	/**
	 * Key under which the list's entity number is stored in the callback option map and in the
	 * page cache.
	 */
	private static final String BILL_FORM_ID = "billFormId";
	/**
	 * Key for the JSON form of the collected DTO list, stored in the same two places as
	 * BILL_FORM_ID.
	 */
	private static final String BATCHDOWNLOAD_ATTDTOLIST = "batchDownloadAttDtoList";
	/**
	 * Static distributed session-less cache shared by all instances; it holds the permission
	 * parameters of each generated temp zip under a "TempFileCheckId:" key.
	 */
	private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

	private static Log log = LogFactory.getLog(BatchDownloadAttachment.class);

	/**
	 * Runs only the selection and confirm stage; the zip is built later in the callbacks, so on
	 * success the returned result is empty. It returns null when the view is not a list view, or
	 * when no attachments are found or a limit is exceeded; in those cases a tip has already been
	 * shown.
	 */
	@Override
	protected OperationResult invokeOperation() {
		OperationResult operationResult = new OperationResult();
		if (!(this.getView() instanceof IListView)) {
			return null;
		}
		// The list control is looked up by the key "billlistap", so the operation needs a list
		// that has this control.
		BillList billList = this.getView().getControl("billlistap");
		// With merged rows the download covers every attachment of the selected bills, whatever
		// the level of the selected rows.
		boolean mergeRow = isMergeRow(billList);
		QueryRange queryRange = getQueryRange(billList.getEntityId(), this.getListSelectedData());
		List<BatchDownloadAttDto> batchDownloadAttDtoList = new ArrayList<>(10);
		// Built before the query so that every DTO can carry the bill number of its bill.
		Map<String, String> billPkNumberMapping = queryBillPkNumberMapping(billList);
		if (!queryBatchDownloadAttDtoList(batchDownloadAttDtoList, billList, billPkNumberMapping, queryRange,
				mergeRow)) {
			return null;
		}
		String billName = billList.getEntityType().getDisplayName().getLocaleValue();
		// Empty when every selected bill yielded at least one file; otherwise it lists the bill
		// numbers of the bills that had none.
		String detailMsg=checkNoDataForSelect(batchDownloadAttDtoList, billPkNumberMapping, billName);
		// The listener builder also writes the DTO list and entity number into the page cache,
		// which the confirm callback reads.
		showConfirm(mergeRow, queryRange, prepareConfirmCallBackListener(billList, batchDownloadAttDtoList),detailMsg);
		return operationResult;
	}

	/**
	 * Maps each distinct selected bill primary key, as a string, to its bill number. The
	 * LinkedHashMap keeps selection order, so the no-attachment message lists bill numbers in that
	 * order. Bills are loaded through loadFromCache with an id "in" filter and looked up by the
	 * original key objects.
	 */
	private Map<String, String> queryBillPkNumberMapping(BillList billList) {
		List<Object> selectedPkList = getSelectedPkList(billList);
		QFilter queryDataFilter = new QFilter("id", "in", selectedPkList);
		Map<Object, DynamicObject> billDataMap = BusinessDataServiceHelper.loadFromCache(billList.getEntityId(),
				new QFilter[] { queryDataFilter });
		//存放主键和单据号的对应关系
		Map<String, String> billPkNumberMapping = new LinkedHashMap<>(selectedPkList.size());
		for (Object billPk : selectedPkList) {
			DynamicObject bill = billDataMap.get(billPk);
			String billNo = getBillNo(bill);
			// The key is the string form of the primary key, which is how DTOs store their bill
			// id, so lookups by getBillPkId match.
			billPkNumberMapping.put(String.valueOf(bill.getPkValue()), billNo);
		}
		return billPkNumberMapping;
	}

	/**
	 * Returns the distinct bill primary keys in first-seen order. Example: selected entry rows of
	 * bills 100, 100, 200 and 100 give [100, 200].
	 */
	private List<Object> getSelectedPkList(BillList billList) {
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		List<Object> selectedPkList = new ArrayList<>(selectedRows.size());
		for (ListSelectedRow selectedRow : selectedRows) {
			//分录单据选多个单头勾选的主键相同，要去重
			Object billPk = selectedRow.getPrimaryKeyValue();
			if (!selectedPkList.contains(billPk)) {
				selectedPkList.add(billPk);
			}
		}
		return selectedPkList;
	}

	/**
	 * Builds the confirm listener with the CONTINUE_DOWNLOAD id and attaches the entity number and
	 * serialized DTO list as its operate option. The same two strings go into the page cache, and
	 * the callbacks read from there.
	 */
	private ConfirmCallBackListener prepareConfirmCallBackListener(BillList billList,
			List<BatchDownloadAttDto> batchDownloadAttDtoList) {
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONTINUE_DOWNLOAD, this);
		Map<String, String> callBackParamMap = new HashMap<>(2);
		callBackParamMap.put(BILL_FORM_ID, billList.getEntityId());
		callBackParamMap.put(BATCHDOWNLOAD_ATTDTOLIST,SerializationUtils.toJsonString(batchDownloadAttDtoList));
		confirmCallBacks.setOperateOption(callBackParamMap);
		this.getView().getPageCache().put(BILL_FORM_ID, callBackParamMap.get(BILL_FORM_ID));
		this.getView().getPageCache().put(BATCHDOWNLOAD_ATTDTOLIST, callBackParamMap.get(BATCHDOWNLOAD_ATTDTOLIST));
		return confirmCallBacks;
	}

	/**
	 * Fills the given list with the attachments for the current selection, then validates it. It
	 * returns false, with a message already shown, when the selected level has no attachment
	 * fields, no data loads, the list ends up empty, or the count or size limit is exceeded.
	 */
	private boolean queryBatchDownloadAttDtoList(List<BatchDownloadAttDto> batchDownloadAttDtoList, BillList billList,
			Map<String, String> billPkNumberMapping, QueryRange queryRange, boolean mergeRow) {
		String billFormId = billList.getEntityId();
		ListSelectedRowCollection listSelectedData = billList.getSelectedRows();
		Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
		String[] pkValues = convertStringArray(primaryKeyValues);
		List<AttachmentEntityRelation> attEntityRelationList = queryAttEntityRelationList(billFormId);
		// 勾选行合并时查询全部附件，根据单据主键查附件
		if (mergeRow) {
			downloadForAll(batchDownloadAttDtoList, billFormId, primaryKeyValues, pkValues, attEntityRelationList,billPkNumberMapping);
		} else {
			// The entry and subentry keys come from the first selected row only, so all selected
			// rows are treated as rows of that same level.
			String entryEntityKey = listSelectedData.get(0).getEntryEntityKey();
			String subEntryEntityKey = listSelectedData.get(0).getSubEntryEntityKey();
			Object[] entryPKIds = listSelectedData.getEntryPrimaryKeyValues();
			Object[] subEntryPKIds = listSelectedData.getSubEntryPrimaryKeyValues();
			List<Object> entryPKList = new ArrayList<>(entryPKIds.length);
			Collections.addAll(entryPKList, entryPKIds);
			List<Object> subEntryPKList = new ArrayList<>(subEntryPKIds.length);
			Collections.addAll(subEntryPKList, subEntryPKIds);
			// The subentry level is tested before the entry level because a subentry row also
			// carries an entry key.
			if (subEntryEntityKey != null) {
				if(!downloadForSubEntryEntity(batchDownloadAttDtoList, billFormId, attEntityRelationList, queryRange, mergeRow,
						entryEntityKey, subEntryEntityKey, subEntryPKIds, entryPKList, subEntryPKList,billPkNumberMapping)){
					return false;
				}
			} else if (entryEntityKey != null) {
				if(!downloadForEntryEntity(batchDownloadAttDtoList, billFormId, attEntityRelationList, queryRange, mergeRow,
						entryEntityKey, entryPKIds, entryPKList,billPkNumberMapping)){
					return false;
				}
			} else {
				//单据头
				if(!downloadForBillHead(batchDownloadAttDtoList, billFormId, attEntityRelationList, queryRange, mergeRow,
						primaryKeyValues, pkValues,billPkNumberMapping)){
					return false;
				}
			}
		}
		//校验是否可以生成Zip包
		return checkBeforeCreateZip(batchDownloadAttDtoList,mergeRow,queryRange);
	}

	/**
	 * Returns the detail text for bills that produced no file. Removing from the key set view also
	 * removes the entries from billPkNumberMapping, so that map is left with only the bills
	 * without attachments. Example: a mapping {1:A, 2:B, 3:C} with DTOs for bills 1 and 3 gives
	 * the heading followed by "\r\nB".
	 */
	private String checkNoDataForSelect(List<BatchDownloadAttDto> batchDownloadAttDtoList,
			Map<String, String> billPkNumberMapping, String billName) {
		//移除已下载的数据的单据，剩下的就是无附件的数据
		Set<String> pkSet = billPkNumberMapping.keySet();
		for (BatchDownloadAttDto batchDownloadAttDto : batchDownloadAttDtoList) {
			pkSet.remove(batchDownloadAttDto.getBillPkId());
		}
		StringBuilder builder= new StringBuilder();
		if(pkSet.size()!=0){
			builder.append(ResManager.loadKDString("无附件单据的单据编号如下：", "BatchDownloadAttachment_15", BOS_ATTACHMENT));
			for (Object pk : pkSet) {
				builder.append("\r\n");
				String billNo = billPkNumberMapping.get(pk);
				builder.append(billNo);
			}
		}
		return builder.toString();
	}

	/**
	 * A list without a user option falls back to a new ListUserOption and uses its default
	 * merge-row setting.
	 */
	private boolean isMergeRow(BillList billList) {
		ListUserOption listUserOption = billList.getListUserOption();
		if (listUserOption == null) {
			listUserOption = new ListUserOption();
		}
		return listUserOption.isMergeRow();
	}
	
	/**
	 * Picks the deepest level that the first selected row carries: subentry before entry, entry
	 * before head. For entry and subentry it also finds that entity's display name, used in the
	 * messages. A head selection gets a null entry name.
	 */
	private QueryRange getQueryRange(String entityNum, ListSelectedRowCollection listSelectedData) {
		String entryEntityKey = listSelectedData.get(0).getEntryEntityKey();
		String subEntryEntityKey = listSelectedData.get(0).getSubEntryEntityKey();
		String minEntityKey = null;
		LocationLevel locationLevel=LocationLevel.HEAD;
		if(subEntryEntityKey!=null) {
			minEntityKey=subEntryEntityKey;
			locationLevel=LocationLevel.SUBENTRY;
		}else if(entryEntityKey!=null) {
			minEntityKey=entryEntityKey;
			locationLevel=LocationLevel.ENTRY;
		}
		if(LocationLevel.HEAD==locationLevel) {
			return new QueryRange(null,LocationLevel.HEAD);
		}
		
		// Kept as the entry name if the metadata lookup throws, so the messages still get a value.
		String entryName = "DEFAULT_ENTRYNAME";
		try {
			entryName = EntityMetadataCache.getDataEntityType(entityNum).getAllEntities().get(minEntityKey).getDisplayName().getLocaleValue();
		}catch(Exception e) {
			log.error("query entryName error : "+e);
		}
		return new QueryRange(entryName,locationLevel);
	}

	/**
	 * Converts records of the attachment panel entity. Each record gives file name, file id used
	 * as URL, and size, and its finterid becomes the bill id used to look up the bill number.
	 */
	private List<BatchDownloadAttDto> convertBatchDownloadAttDtoList(Map<Object, DynamicObject> attachmentPanelDataMap,Map<String, String> billPkNumberMapping) {
		List<BatchDownloadAttDto> batchDownloadAttDtoList =new ArrayList<>(attachmentPanelDataMap.size());
		for (DynamicObject attObj : attachmentPanelDataMap.values()) {
			BatchDownloadAttDto batchDownloadAttDto = new BatchDownloadAttDto();
			batchDownloadAttDto.setFileName(attObj.getString("fattachmentname"));
			batchDownloadAttDto.setUrl(attObj.getString("ffileid"));
			batchDownloadAttDto.setFileSize(attObj.getLong("fattachmentsize"));
			String billPkId = attObj.getString("finterid");
			batchDownloadAttDto.setBillPkId(billPkId);
			batchDownloadAttDto.setBillNumber(billPkNumberMapping.get(billPkId));
			batchDownloadAttDtoList.add(batchDownloadAttDto);
		}
		return batchDownloadAttDtoList;
	}

	/**
	 * Converts the rows of one attachment field. Each row points through fbasedataid to a
	 * base-data object holding name, url and size. The bill id is the pkValue passed in, so files
	 * found on entry and subentry rows are still filed under their bill.
	 */
	private List<BatchDownloadAttDto> convertBatchDownloadAttDtoList(DynamicObjectCollection attachmentFieldCollection,Object pkValue,Map<String, String> billPkNumberMapping) {
		List<BatchDownloadAttDto> batchDownloadAttDtoList =new ArrayList<>(attachmentFieldCollection.size());
		for (DynamicObject attEntityObj : attachmentFieldCollection) {
			BatchDownloadAttDto batchDownloadAttDto = new BatchDownloadAttDto();
			DynamicObject attObj = attEntityObj.getDynamicObject("fbasedataid");
			batchDownloadAttDto.setFileName(attObj.getString("name"));
			batchDownloadAttDto.setUrl(attObj.getString("url"));
			batchDownloadAttDto.setFileSize(attObj.getLong("size"));
			batchDownloadAttDto.setBillPkId(String.valueOf(pkValue));
			String billNo = billPkNumberMapping.get(batchDownloadAttDto.getBillPkId());
			batchDownloadAttDto.setBillNumber(billNo);
			batchDownloadAttDtoList.add(batchDownloadAttDto);
		}
		return batchDownloadAttDtoList;
	}
	
	/**
	 * Returns null, not an empty array, for a null or empty input; otherwise it returns
	 * String.valueOf of each element in the same order.
	 */
	private String[] convertStringArray(Object[] sourceArray) {
		if (sourceArray==null||sourceArray.length<1){
			return null;
		}
		String[] stringArray = new String[sourceArray.length];
		for(int i=0;i<stringArray.length;i++) {
			stringArray[i]=String.valueOf(sourceArray[i]);
		}
		return stringArray;
	}

	/**
	 * 创建Zip包
	 */
	private String createZip(List<BatchDownloadAttDto> attDtoList, String entityNum, String password)
			throws IOException {
		// DTOs are grouped by their directory name, and each group becomes one directory inside
		// the zip.
		Map<String, List<BatchDownloadAttDto>> dirMapping = groupAttDtoListForDir(attDtoList);
		FileService service = FileServiceFactory.getAttachmentFileService();
		TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		String zipFileName = genZipFileName(entityNum);
		BatchDownloadRequest attachReq = new BatchDownloadRequest(zipFileName);
		// 子路径集合
		BatchDownloadRequest.Dir[] attDirs = new BatchDownloadRequest.Dir[dirMapping.size()];
		int dirIndex = 0;
		for (Map.Entry<String, List<BatchDownloadAttDto>> dirMappingEntry : dirMapping.entrySet()) {
			String dirName = dirMappingEntry.getKey();
			List<BatchDownloadAttDto> batchDownloadAttDtoList = dirMappingEntry.getValue();
			BatchDownloadRequest.Dir dir = new BatchDownloadRequest.Dir(dirName);
			// 子路径的文件集合
			BatchDownloadRequest.File[] files = new BatchDownloadRequest.File[batchDownloadAttDtoList.size()];
			// 将文件信息添加到文件集合
			for (int i = 0; i < batchDownloadAttDtoList.size(); i++) {
				BatchDownloadAttDto attDto = batchDownloadAttDtoList.get(i);
				String url = attDto.getUrl();
				String fileName = batchDownloadAttDtoList.get(i).getFileName();
				files[i] = new BatchDownloadRequest.File(fileName, url);
				dir.setFiles(files);
			}
			attDirs[dirIndex] = dir;
			dirIndex++;
		}
		attachReq.setDirs(attDirs);
		OutputStream fos = null;
		InputStream fin = null;
		File temp = null;
		try {
			// A non-blank password makes the encryption utility write an encrypted zip to a file
			// in the JVM temp directory; otherwise the file service streams a plain zip into a new
			// temp file.
			if (StringUtils.isNotBlank(password)) {
				temp = new File(System.getProperty("java.io.tmpdir"),
						"BatchDownloadAttachment".concat(System.currentTimeMillis() + "").concat(".zip"));
				// 加密
				EncryptDownloadUtil.batchDownloadEncrypt(attachReq, temp, password);
			} else {
				// 明文
				temp = File.createTempFile("BatchDownloadAttachment".concat(System.currentTimeMillis() + ""), ".zip");
				fos = new FileOutputStream(temp);
				service.batchDownload(attachReq, fos, null);
			}
			// In both branches the finished temp file is read back and handed to the temp file
			// cache, which returns the download URL.
			fin = new FileInputStream(temp);
			// 2 * 3600 = 7200, so the cached zip is kept for two hours, the same lifetime as its
			// permission entry.
			String urlResult = tempFileCache.saveAsFullUrl(zipFileName, fin, 2 * 3600);
			// 生成下载链接后，缓存该临时文件的权限校验参数，下载时进行校验
			this.cacheTempFilePermissionParam(urlResult, entityNum);
			return urlResult;
		} catch (Exception e) {
			log.error(e);
			throw e;
		} finally {
			// Streams are closed and the temp file deleted on success and failure alike, after the
			// cache has taken the contents.
			FileSecurityUtil.safeClose(fos);
			FileSecurityUtil.safeClose(fin);
			FileSecurityUtil.safeDeleteFile(temp);
		}
	}


	/**
	 * Stores the permission map as JSON under "TempFileCheckId:" plus the temp file id, with the
	 * same 7200-second lifetime as the cached file, so the later download request can be checked
	 * against the source entity.
	 */
	private void cacheTempFilePermissionParam(String tempFileUrl, String entityNum) {
		String tempFileId = UrlUtil.getParam(tempFileUrl, "id");
		Map<String, Object> refEntitiyMap = createPermissionEntityMap(entityNum);
		redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), 2 * 3600);
	}

	/**
	 * Builds the map used for the permission check: the entity number, the app id of the current
	 * form, and a fixed permission item string. preCheckPermission and the temp file cache entry
	 * use the same map, so both checks test the same values.
	 */
	private Map<String, Object> createPermissionEntityMap(String entityNum) {
		Map<String, Object> refEntitiyMap = new HashMap<>(16);
		refEntitiyMap.put("entityNum", entityNum);
		refEntitiyMap.put("appId", this.getView().getFormShowParameter().getServiceAppId());
		refEntitiyMap.put("permItem", "2NJ5XVVCMBCL");
		return refEntitiyMap;
	}

	// 按目录名将文件分组
	private Map<String, List<BatchDownloadAttDto>> groupAttDtoListForDir(List<BatchDownloadAttDto> attDtoList) {
		// A HashMap does not keep insertion order, so the order of directories in the zip is not
		// tied to the order of the DTOs.
		Map<String, List<BatchDownloadAttDto>> dirMapping = new HashMap<>(16);
		for (BatchDownloadAttDto attDto : attDtoList) {
			String dirName = attDto.getDirName();
			if (!dirMapping.containsKey(dirName)) {
				List<BatchDownloadAttDto> batchDownloadAttDtoList = new ArrayList<>(10);
				dirMapping.put(dirName, batchDownloadAttDtoList);
			}
			dirMapping.get(dirName).add(attDto);
		}
		return dirMapping;
	}

	/**
	 * Builds the zip name from the form caption and a timestamp. If the caption lookup throws or
	 * finds no form config, the error is logged and billName stays null when formatted.
	 */
	private String genZipFileName(String entityNum) {
		String billName = null;
		FormConfig formConfig = null;
		try {
			formConfig = FormMetadataCache.getFormConfig(entityNum);
			if (formConfig != null) {
				billName = formConfig.getCaption().getLocaleValue();
			}
		} catch (Exception e) {
			log.error("genZipFileName error is " + e);
		}
		// Ten digits: month, day, hour, minute and second, with no year.
		String dateStr = new SimpleDateFormat("MMddHHmmss").format(new Date());
		return String.format(ResManager.loadKDString("%1$s_批量下载附件_%2$s.zip", "BatchDownloadAttachment_8", BOS_ATTACHMENT), billName, dateStr);
	}

	/**
	 * Scans every entity of the bill type (head, entries and subentries) and makes one relation
	 * per attachment field. Entry and subentry keys and names are filled according to where the
	 * field sits and are null for head fields. queryAttRelationOfEntity later filters these
	 * relations by level and key.
	 */
	private List<AttachmentEntityRelation> queryAttEntityRelationList(String entityNum) {
		List<AttachmentEntityRelation> attEntityRelationList = new ArrayList<>(10);
		Map<String, EntityType> allEntities = EntityMetadataCache.getDataEntityType(entityNum).getAllEntities();
		for (Map.Entry<String, EntityType> entityEntry : allEntities.entrySet()) {
			EntityType entityType = entityEntry.getValue();
			Map<String, IDataEntityProperty> fields = entityType.getFields();
			for (Map.Entry<String, IDataEntityProperty> itemEntry : fields.entrySet()) {
				IDataEntityProperty property = itemEntry.getValue();
				if (property instanceof AttachmentProp) {
					String entryEntityKey = null;
					String entryEntityName = null;
					String subEntryEntityKey = null;
					String subEntryEntityName = null;
					// SubEntryType is tested before EntryType; for a subentry field the parent
					// entity supplies the entry key and name.
					if (entityType instanceof SubEntryType) {
						subEntryEntityKey = entityType.getName();
						subEntryEntityName = entityType.getDisplayName().getLocaleValue();
						entryEntityKey = entityType.getParent().getName();
						entryEntityName = entityType.getParent().getDisplayName().getLocaleValue();
					} else if (entityType instanceof EntryType) {
						entryEntityKey = entityType.getName();
						entryEntityName = entityType.getDisplayName().getLocaleValue();
					}
					AttachmentEntityRelation relation = new AttachmentEntityRelation(property.getName(), entityNum,
							entryEntityKey, entryEntityName, subEntryEntityKey, subEntryEntityName);
					attEntityRelationList.add(relation);
				}
			}
		}
		return attEntityRelationList;
	}

	/**
	 * Keeps the relations of the given level whose main, entry or subentry key equals entityKey.
	 * Bill-head callers pass the entity number, which matches the main entity key of head fields.
	 */
	private List<AttachmentEntityRelation> queryAttRelationOfEntity(String entityKey, LocationLevel locationLevel,
			List<AttachmentEntityRelation> attEntityRelationList) {
		List<AttachmentEntityRelation> result = new ArrayList<>(attEntityRelationList.size());
		for (AttachmentEntityRelation attEntityRelation : attEntityRelationList) {
			if (locationLevel != attEntityRelation.getAttLocationLevel()) {
				continue;
			}
			if (entityKey.equals(attEntityRelation.getMainEntityKey())
					|| entityKey.equals(attEntityRelation.getEntryEntityKey())
					|| entityKey.equals(attEntityRelation.getSubEntryEntityKey())) {
				result.add(attEntityRelation);
			}
		}
		return result;
	}

	/**
	 * Reads the bill number of a loaded object: for base data through its number property, which
	 * is used only when a name property is set, and for bills through the bill number field. It
	 * returns the literal "BILLNO" when no property is found or its value is null.
	 */
	public String getBillNo(DynamicObject dataEntity) {
		String billNo = "BILLNO";
		Object value = null;
		IDataEntityProperty billNoProp = null;
		IDataEntityType dType = dataEntity.getDataEntityType();
		if (dType instanceof BasedataEntityType) {
			BasedataEntityType mainType = (BasedataEntityType) dType;
			if (StringUtils.isNotBlank(mainType.getNameProperty())) {
				billNoProp = mainType.findProperty(mainType.getNumberProperty());
			}
		} else if (dType instanceof BillEntityType) {
			BillEntityType mainType = (BillEntityType) dType;
			if (StringUtils.isNotBlank(mainType.getBillNo())) {
				billNoProp = mainType.findProperty(mainType.getBillNo());
			}
		}
		if (billNoProp == null) {
			return billNo;
		}
		value = billNoProp.getValue(dataEntity);
		if (value == null) {
			return billNo;
		}
		billNo = value.toString();
		return billNo;
	}

	/**
	 * Picks the confirm text by merge mode first, then by level. Entry and subentry levels share
	 * the same texts, filled with the entry name. When detailMsg is not blank, the "some have no
	 * attachments" variant is used and detailMsg is shown as the detail.
	 */
	private void showConfirm(boolean mergeRow, QueryRange queryRange,
			ConfirmCallBackListener confirmCallBacks,String detailMsg) {
		String msg = "";
		boolean hasNodataForSelect=StringUtils.isNotBlank(detailMsg);
		if (mergeRow) {
			msg =hasNodataForSelect?
					ResManager.loadKDString("勾选单据中存在以下无附件的单据，是否要下载其余单据的附件？","BatchDownloadAttachment_12", BOS_ATTACHMENT):
					ResManager.loadKDString("是否要下载勾选单据的所有附件？","BatchDownloadAttachment_1", BOS_ATTACHMENT);
		} else if (queryRange.getLocationLevel() == LocationLevel.HEAD) {
			msg = hasNodataForSelect?
					ResManager.loadKDString("以下单据的单据头无附件，是否要下载其余单据头的附件？","BatchDownloadAttachment_13", BOS_ATTACHMENT):
					ResManager.loadKDString("是否要下载勾选单据头的所有附件？","BatchDownloadAttachment_2", BOS_ATTACHMENT);
		} else if (queryRange.getLocationLevel() == LocationLevel.ENTRY) {
			msg =hasNodataForSelect?
					String.format(ResManager.loadKDString("以下单据的%1$s无附件，是否要下载其余%2$s的附件？","BatchDownloadAttachment_14", BOS_ATTACHMENT), queryRange.getEntryName(), queryRange.getEntryName()):
					String.format(ResManager.loadKDString("是否要下载勾选的%s的所有附件？","BatchDownloadAttachment_3", BOS_ATTACHMENT), queryRange.getEntryName());
		} else if (queryRange.getLocationLevel() == LocationLevel.SUBENTRY) {
			msg =hasNodataForSelect?
					String.format(ResManager.loadKDString("以下单据的%1$s无附件，是否要下载其余%2$s的附件？","BatchDownloadAttachment_14", BOS_ATTACHMENT), queryRange.getEntryName(), queryRange.getEntryName()):
					String.format(ResManager.loadKDString("是否要下载勾选的%s的所有附件？","BatchDownloadAttachment_3", BOS_ATTACHMENT), queryRange.getEntryName());
		}
		// OK/Cancel confirm; the serialized operate option goes along as the box's custom
		// parameter, and the listener routes the answer to confirmCallBack.
		this.getView().showConfirm(msg, detailMsg,MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, null,
				SerializationUtils.toJsonString(confirmCallBacks.getOperateOption()));
	}

	/**
	 * Shows a tip that nothing was found, worded for merged rows, bill head, or entry and subentry
	 * with the entry name.
	 */
	private void showNoDataMessage(boolean mergeRow, QueryRange queryRange) {
		String msg="";
		if (mergeRow) {
			msg =String.format(ResManager.loadKDString("勾选单据上不存在附件，请重新选择。", "BatchDownloadAttachment_4", BOS_ATTACHMENT),queryRange.getEntryName());
		} else if (queryRange.getLocationLevel() == LocationLevel.HEAD) {
			msg = ResManager.loadKDString("勾选的单据头上不存在附件，请重新选择。", "BatchDownloadAttachment_5", BOS_ATTACHMENT);
		} else if (queryRange.getLocationLevel() == LocationLevel.ENTRY || queryRange.getLocationLevel() == LocationLevel.SUBENTRY) {
			msg = String.format(ResManager.loadKDString("勾选的%s上不存在附件，请重新选择。", "BatchDownloadAttachment_6", BOS_ATTACHMENT),queryRange.getEntryName());
		} 
		this.getView().showTipNotification(msg);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String billFormId = this.getView().getPageCache().get(BILL_FORM_ID);
		String attDtoListString = this.getView().getPageCache().get(BATCHDOWNLOAD_ATTDTOLIST);
		if (CONTINUE_DOWNLOAD.equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
			if (billFormId == null || attDtoListString == null) {
				return;
			}
			List<BatchDownloadAttDto> batchDownloadAttDtoList = SerializationUtils.fromJsonStringToList(attDtoListString, BatchDownloadAttDto.class);
			// When encryption is needed, a password form opens instead. Its close callback
			// "encryptBatchDownload" resumes the download in closedCallBack.
			if (AttachmentManageUtil.needEncrypt(this.getView(), false)) {
				FormShowParameter showParameter = AttachmentManageUtil.getFormParameterForEncrypt("2");
				showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "encryptBatchDownload"));
				showParameter.setCustomParam(BILL_FORM_ID, billFormId);
				showParameter.setCustomParam(BATCHDOWNLOAD_ATTDTOLIST, attDtoListString);
				this.getView().showForm(showParameter);
				return;
			}
			continueDownload(billFormId, batchDownloadAttDtoList, null);
			
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		if (event.getView() == null) {
			return;
		}
		this.setView(event.getView());
		Object returnData = event.getReturnData();

		if (returnData == null) {
			return;
		}

		if ("encryptBatchDownload".equals(event.getActionId()) && returnData instanceof Map) {

			@SuppressWarnings("unchecked")
			Map<String, Object> params = (Map<String, Object>) returnData;
			// The password comes from the "password" entry of the map returned by the form; the
			// DTO list and entity number are still read from the page cache.
			String password = params.get("password").toString();
			String billFormId = this.getView().getPageCache().get(BILL_FORM_ID);
			String attDtoListString = this.getView().getPageCache().get(BATCHDOWNLOAD_ATTDTOLIST);
			if (billFormId == null || attDtoListString == null) {
				return;
			}
			List<BatchDownloadAttDto> batchDownloadAttDtoList = SerializationUtils
					.fromJsonStringToList(attDtoListString, BatchDownloadAttDto.class);
			continueDownload(billFormId, batchDownloadAttDtoList, password);
		}

	}
	
	/**
	 * Final stage shared by the plain and encrypted paths: check permission, build the zip, then
	 * start the download. A password of null yields a plain zip.
	 */
	private void continueDownload(String billFormId, List<BatchDownloadAttDto> batchDownloadAttDtoList, String password) {
		 
		 if(!preCheckPermission(billFormId)){
			 this.getView().showErrorNotification(FilePremissionUtil.genNoPermissionTips(billFormId, "2NJ5XVVCMBCL"));
			 return;
		 }
		 
		 String zipFullUrl = null;
	      try {
	         zipFullUrl = createZip(batchDownloadAttDtoList, billFormId, password);
	      } catch (Exception e) {
	    	  log.error("生成文件失败： "+e);
	          String msg=ResManager.loadKDString("生成ZIP文件失败，请查日志分析。","BatchDownloadAttachment_7",BOS_ATTACHMENT);
	          this.getView().showErrorNotification(msg);
	          return;
	      }
	      
	      // Reached only when createZip returned a URL; any failure has already shown the error
	      // notification and returned.
	      this.getView().download(zipFullUrl);
	}
	
	/**
	 * Starts as permitted and turns false when the permission utility says no, or when it throws a
	 * KDException that the handler classifies as a no-permission error. Other KDExceptions are
	 * logged and leave the result true.
	 */
	private boolean preCheckPermission(String entityNum) {
        boolean hasPermission = true;
        List<Map<String, Object>> refEntityList = new ArrayList<>(1);
        refEntityList.add(this.createPermissionEntityMap(entityNum));
        try {
            if (!FilePremissionUtil.hasEntityPermission(refEntityList)) {
                hasPermission = false;
            }
        } catch (KDException e) {
            log.error(e);
            if (AttachExceptionHandler.noPermissionException(e)) {
                hasPermission = false;
            }
        }
        return hasPermission;
    }

	/**
	 * Merged-row path. It adds every attachment panel record of the selected bills, then walks
	 * every attachment field at every level of each bill: head fields directly, entry fields per
	 * entry row, subentry fields per subentry row. All files are filed under the bill's primary
	 * key.
	 */
	private void downloadForAll(List<BatchDownloadAttDto> batchDownloadAttDtoList, String billFormId,
			Object[] primaryKeyValues, String[] pkValues, List<AttachmentEntityRelation> attEntityRelationList,Map<String, String> billPkNumberMapping) {
		QFilter queryDataFilter = new QFilter("id", "in", primaryKeyValues);
		Map<Object, DynamicObject> billDataMap = BusinessDataServiceHelper.loadFromCache(billFormId,
				new QFilter[] { queryDataFilter });
		// 查询单据附件面板附件(单头全部附件)
		QFilter qFilter = new QFilter("fbilltype", "=", billFormId)
				.and(new QFilter("finterid", "in", pkValues));
		// Attachment panel records live in the bos_attachment entity and are matched by bill type
		// and by bill ids as strings.
		Map<Object, DynamicObject> attachmentPanelDataMap = BusinessDataServiceHelper.loadFromCache("bos_attachment",
				"finterid,ffileid,fattachmentname,fattachmentsize", new QFilter[] { qFilter });
		batchDownloadAttDtoList.addAll(convertBatchDownloadAttDtoList(attachmentPanelDataMap,billPkNumberMapping));
		// 读取实体中附件字段
		for (Entry<Object, DynamicObject> billEntry : billDataMap.entrySet()) {
			DynamicObject bill = billEntry.getValue();
			for (AttachmentEntityRelation relation : attEntityRelationList) {
				LocationLevel locationLevel = relation.getAttLocationLevel();
				if (locationLevel == LocationLevel.HEAD) {
					DynamicObjectCollection attFieldCollection = bill
							.getDynamicObjectCollection(relation.getAttKey());
					batchDownloadAttDtoList.addAll(convertBatchDownloadAttDtoList(attFieldCollection,bill.getPkValue(),billPkNumberMapping));
				} else if (locationLevel == LocationLevel.ENTRY) {
					DynamicObjectCollection entryBillCollection = bill
							.getDynamicObjectCollection(relation.getEntryEntityKey());
					for (DynamicObject entryBill : entryBillCollection) {
						DynamicObjectCollection attFieldCollection = entryBill
								.getDynamicObjectCollection(relation.getAttKey());
						batchDownloadAttDtoList.addAll(convertBatchDownloadAttDtoList(attFieldCollection,bill.getPkValue(),billPkNumberMapping));
					}

				} else if (locationLevel == LocationLevel.SUBENTRY) {
					DynamicObjectCollection entryBillCollection = bill
							.getDynamicObjectCollection(relation.getEntryEntityKey());
					for (DynamicObject entryBill : entryBillCollection) {
						DynamicObjectCollection subEntryBillCollection = entryBill
								.getDynamicObjectCollection(relation.getSubEntryEntityKey());
						for (DynamicObject subEntryBill : subEntryBillCollection) {
							DynamicObjectCollection attFieldCollection = subEntryBill
									.getDynamicObjectCollection(relation.getAttKey());
							batchDownloadAttDtoList.addAll(convertBatchDownloadAttDtoList(attFieldCollection,bill.getPkValue(),billPkNumberMapping));
						}
					}
				}
			}
		}
	}

	/**
	 * Bill-head path. It stops with the no-data tip when the head has no attachment fields or no
	 * bills load, so the panel query below runs only when a head attachment field exists. Panel
	 * files and head field files are both added.
	 */
	private boolean downloadForBillHead(List<BatchDownloadAttDto> batchDownloadAttDtoList, String billFormId,
			List<AttachmentEntityRelation> attEntityRelationList, QueryRange queryRange, boolean mergeRow,
			Object[] primaryKeyValues, String[] pkValues, Map<String, String> billPkNumberMapping) {
		List<AttachmentEntityRelation> attachmentEntityRelations = queryAttRelationOfEntity(billFormId,
				LocationLevel.HEAD, attEntityRelationList);
		QFilter queryDataFilter = new QFilter("id", "in", primaryKeyValues);
		Map<Object, DynamicObject> billDataMap = BusinessDataServiceHelper.loadFromCache(billFormId,
				new QFilter[] { queryDataFilter });
		// Returning false here makes queryBatchDownloadAttDtoList return false at once, so
		// checkBeforeCreateZip is not reached.
		if (CollectionUtils.isEmpty(attachmentEntityRelations) || MapUtils.isEmpty(billDataMap)) {
			showNoDataMessage(mergeRow, queryRange);
			return false;
		}
		// 查询单据附件面板附件(单头全部附件)
		QFilter qFilter = new QFilter("fbilltype", "=", billFormId)
				.and(new QFilter("finterid", "in", pkValues));
		Map<Object, DynamicObject> attachmentPanelDataMap = BusinessDataServiceHelper.loadFromCache("bos_attachment",
				"finterid,ffileid,fattachmentname,fattachmentsize", new QFilter[] { qFilter });
		batchDownloadAttDtoList.addAll(convertBatchDownloadAttDtoList(attachmentPanelDataMap,billPkNumberMapping));
		// 读取实体中附件字段
		for (Entry<Object, DynamicObject> billEntry : billDataMap.entrySet()) {
			DynamicObject bill = billEntry.getValue();
			for (AttachmentEntityRelation relation : attachmentEntityRelations) {
				DynamicObjectCollection attFieldCollection = bill.getDynamicObjectCollection(relation.getAttKey());
				batchDownloadAttDtoList.addAll(convertBatchDownloadAttDtoList(attFieldCollection,bill.getPkValue(),billPkNumberMapping));
			}
		}
		return true;
	}

	/**
	 * Entry path: only entry-level attachment fields are read, and the attachment panel is not
	 * queried.
	 */
	private boolean downloadForEntryEntity(List<BatchDownloadAttDto> batchDownloadAttDtoList, String billFormId,
			List<AttachmentEntityRelation> attEntityRelationList, QueryRange queryRange, boolean mergeRow,
			String entryEntityKey, Object[] entryPKIds, List<Object> entryPKList, Map<String, String> billPkNumberMapping) {
		List<AttachmentEntityRelation> attachmentEntityRelations = queryAttRelationOfEntity(entryEntityKey,
				LocationLevel.ENTRY, attEntityRelationList);
		// The filter on entry ids returns whole bills, so the loop below skips entry rows that
		// were not selected.
		QFilter queryDataFilter = new QFilter(entryEntityKey + ".id", "in", entryPKIds);
		Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(billFormId,
				new QFilter[] { queryDataFilter });
		if (CollectionUtils.isEmpty(attachmentEntityRelations) || MapUtils.isEmpty(objectDynamicObjectMap)) {
			showNoDataMessage(mergeRow, queryRange);
			return false;
		}
		for (Entry<Object, DynamicObject> billEntry : objectDynamicObjectMap.entrySet()) {
			DynamicObject bill = billEntry.getValue();
			DynamicObjectCollection entryBillColllction = bill.getDynamicObjectCollection(entryEntityKey);
			for (DynamicObject entryBill : entryBillColllction) {
				// Compares pk objects with List.contains, so selected keys and loaded keys must be
				// of equal types.
				if (!entryPKList.contains(entryBill.getPkValue())) {
					continue;
				}
				for (AttachmentEntityRelation relation : attachmentEntityRelations) {
					DynamicObjectCollection attFieldCollection = entryBill
							.getDynamicObjectCollection(relation.getAttKey());
					batchDownloadAttDtoList.addAll(convertBatchDownloadAttDtoList(attFieldCollection,bill.getPkValue(),billPkNumberMapping));
				}
			}
		}
		return true;
	}

	/**
	 * Subentry path: like the entry path, but the bills are found by subentry id, and both entry
	 * rows and subentry rows are checked against the selection before their attachment fields are
	 * read.
	 */
	private boolean downloadForSubEntryEntity(List<BatchDownloadAttDto> batchDownloadAttDtoList, String billFormId,
			List<AttachmentEntityRelation> attEntityRelationList, QueryRange queryRange, boolean mergeRow,
			String entryEntityKey, String subEntryEntityKey, Object[] subEntryPKIds, List<Object> entryPKList,
			List<Object> subEntryPKList, Map<String, String> billPkNumberMapping) {
		List<AttachmentEntityRelation> attachmentEntityRelations = queryAttRelationOfEntity(subEntryEntityKey,
				LocationLevel.SUBENTRY, attEntityRelationList);
		// The property path is entry key, subentry key and id joined by dots.
		QFilter queryDataFilter = new QFilter(entryEntityKey + "." + subEntryEntityKey + ".id", "in",
				subEntryPKIds);
		Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(billFormId,
				new QFilter[] { queryDataFilter });
		if (CollectionUtils.isEmpty(attachmentEntityRelations) || MapUtils.isEmpty(objectDynamicObjectMap)) {
			showNoDataMessage(mergeRow, queryRange);
			return false;
		}
		for (Entry<Object, DynamicObject> billEntry : objectDynamicObjectMap.entrySet()) {
			DynamicObject bill = billEntry.getValue();
			DynamicObjectCollection entryBillColllction = bill.getDynamicObjectCollection(entryEntityKey);
			for (DynamicObject entryBill : entryBillColllction) {
				if (!entryPKList.contains(entryBill.getPkValue())) {
					continue;
				}
				DynamicObjectCollection subEntryBillCollction = entryBill
						.getDynamicObjectCollection(subEntryEntityKey);
				for (DynamicObject subEntryBill : subEntryBillCollction) {
					// Unselected subentry rows of a selected entry row are skipped, so only the
					// chosen subentries contribute files.
					if (!subEntryPKList.contains(subEntryBill.getPkValue())) {
						continue;
					}
					for (AttachmentEntityRelation relation : attachmentEntityRelations) {
						DynamicObjectCollection attFieldCollection = subEntryBill
								.getDynamicObjectCollection(relation.getAttKey());
						batchDownloadAttDtoList.addAll(convertBatchDownloadAttDtoList(attFieldCollection,bill.getPkValue(),billPkNumberMapping));
					}
				}
			}
		}
		return true;
	}
	
	
	/**
	 * An empty list shows the no-data tip. Otherwise the count is checked before the size, and the
	 * && means the size limit is not read once the count check fails.
	 */
	private boolean checkBeforeCreateZip(List<BatchDownloadAttDto> batchDownloadAttDtoList,boolean mergeRow, QueryRange queryRange) {
		if(CollectionUtils.isEmpty(batchDownloadAttDtoList)) {
			showNoDataMessage(mergeRow, queryRange);
			return false;
		}
		return this.checkFileCount(batchDownloadAttDtoList) && this.checkFileSize(batchDownloadAttDtoList);
	}
	
	/**
	 * Allows at most 1000 files: 1000 passes, 1001 fails with a tip that shows the actual count.
	 */
	private boolean checkFileCount(List<BatchDownloadAttDto> batchDownloadAttDtoList) {
		int totalCount = batchDownloadAttDtoList.size();
		if (totalCount > 1000) {
			this.getView().showTipNotification(String.format( ResManager.loadKDString("选择下载的文件总数为%1$s，超出单次下载文件总数最大值1000个，下载失败，建议您分批下载。", "BatchDownloadAttachment_10", BOS_ATTACHMENT),totalCount));
			return false;
		}
		return true;
	}
	
	/**
	 * Compares the summed byte sizes with the limit converted from MB to bytes. A limit of 0 skips
	 * the check. Example: a limit of 1024 MB is 1,073,741,824 bytes; 1,200,000,000 bytes exceeds
	 * it, and the tip reports 1,200,000,000 / 1024 / 1024 = 1144 MB after integer division.
	 */
	private boolean checkFileSize(List<BatchDownloadAttDto> batchDownloadAttDtoList) {
		
		long fileSizeLimit = getBatchDownloadFileSizeLimit();
		if(fileSizeLimit==0l) {
			return true;
		}
		
		long totalFileSize=0;
		for (BatchDownloadAttDto batchDownloadAttDto : batchDownloadAttDtoList) {
			totalFileSize+=batchDownloadAttDto.getFileSize();
		}
		// 文件单位是字节
		if (totalFileSize> (fileSizeLimit*1024*1024)) {
			String msg =String.format(ResManager.loadKDString("选择下载的文件大小为%1$sMB，超出单次文件下载最大值%2$sMB，下载失败，建议您分批下载，或前往公共设置-系统参数-附件图片参数-附件下载限制-附件批量下载大小限制修改设置值。", "BatchDownloadAttachment_11", BOS_ATTACHMENT),totalFileSize/1024/1024,fileSizeLimit);
			this.getView().showTipNotification(msg);
			return false;
		}
		return true;
	}
	
	/**
	 * Reads the public system parameter maxdownloadsize, in MB, through the BOS system parameter
	 * service. A missing value or "0" gives the default of 1024 MB; any other value must parse as
	 * a long.
	 */
	private long getBatchDownloadFileSizeLimit() {
		Object sizeMb = DispatchServiceHelper.invokeBOSService(
				"SystemParamService", "loadPublicParameterFromCache", new Object[] { "maxdownloadsize" });
		if (sizeMb == null||"0".equals(sizeMb.toString())) {
			return 1024;
		}
		return Long.parseLong(String.valueOf(sizeMb));
	}
}
