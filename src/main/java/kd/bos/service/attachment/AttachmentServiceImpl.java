/*
 * Implements the attachment service for forms. It reports upload limits, blocked and allowed
 * extensions, and preview and edit settings, and it answers encryption and permission switches
 * from system properties and public parameters. It also copies attachment-field records. Both
 * extension lists from the file service are kept as JSON strings in one local memory cache, which
 * the constructor creates. A copy always runs in the same order: reserve bd_attachment ids, clone
 * each record, copy its file into the temp file cache through getPath, save the new records, then
 * report them to the attachment manager service as uploads.
 */
package kd.bos.service.attachment;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.attachment.common.AttachmentKit;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.IAttachmentManagerService;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mservice.svc.watermark.IWaterMarkProxy;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterReader;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.bos.web.actions.utils.FilePremissionUtil;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class AttachmentServiceImpl implements IAttachmentService
{

    private static final Log log = LogFactory.getLog(AttachmentServiceImpl.class);

    /**
     * Holds the same text as the "maxuploadsize" key that getAttSetting reads from the public
     * parameters.
     */
    private static final String MAX_PLOADSIZE = "maxuploadsize";
    
    /**
     * Cache key for the file service's forbidden-extension list, stored as a JSON array string in
     * localCache.
     */
    private static final String REDIS_ATT_FORBID_EXT_KEY = "sys_attservice_forbiddenext";
    
    /**
     * Cache key for the file service's allowed-extension list, stored the same way as the
     * forbidden list.
     */
    private static final String REDIS_ATT_WHITE_LIST_KEY = "sys_attservice_whitelist";
    
    /**
     * 1 * 30 * 60 = 1800 seconds, the default lifetime of cached extension lists.
     */
    private static final int TIMEOUT_VAL = 1 * 30 * 60;
    
    /**
     * Integer.getInteger falls back to 1800 when the system property is absent or not a valid
     * integer.
     */
    private static int TIMEOUT_SECONDS = Integer.getInteger("sys.attserviceparam.timeout", TIMEOUT_VAL);
    
    private static final int MAX_MEM_SIZE = 300;
    
    private static final int FILE_SIZE_MB = 1024 * 1024;

    /**
     * Shared by getForbiddenExtFromCache and getWhiteTypeListFromCache. Changes to the file
     * service's lists show up only after an entry expires.
     */
    private LocalMemoryCache localCache;
    
    
    
    /**
     * Builds the cache config from TIMEOUT_SECONDS and MAX_MEM_SIZE, then gets the region
     * "sys_attsetting", name "forbiddenext", from the common cache factory.
     */
    public AttachmentServiceImpl(){
    	CacheConfigInfo info = new CacheConfigInfo();
    	info.setTimeout(TIMEOUT_SECONDS);
		info.setMaxMemSize(MAX_MEM_SIZE);
    	localCache =  CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("sys_attsetting", "forbiddenext", info);
    }
    
    /**
     * Picks the helper by attachment type. For any other type, the map is filled from a freshly
     * constructed, empty AttachmentDto.
     */
    public Map<String, Object> getAttachmentInfoById(AttachmentType attachmentType, String pkId){
        Map<String, Object> map = new HashMap();
        AttachmentDto attachmentDto = new AttachmentDto();
        if(attachmentType==AttachmentType.attachmentpanel){
            attachmentDto = AttachmentServiceHelper.getAttachmentInfoByAttPk(pkId);
        }
        if(attachmentType==AttachmentType.attachmentfield){
            attachmentDto = AttachmentFieldServiceHelper.getAttachmentInfoByAttPk(pkId);
        }
        map.put("fileName", attachmentDto.getFilename());
        map.put("size", attachmentDto.getSize());
        map.put("path", attachmentDto.getResourcePath());
        return map;
    }
    
    /**
     * Builds a unique storage path for a new file under the configured root. The root is
     * normalised to begin with "/" and end without one; for example, "attach/" becomes "/attach"
     * and the default "/" becomes "". The rest comes from FileNameUtils, using the tenant,
     * account, a dash-free random UUID and the file name.
     */
    public String createAttFilePath(String fileName)
    {
        String rootPath = System.getProperty("attachment.rootpath", "/");
        if (!rootPath.startsWith("/")) {
            rootPath = "/" + rootPath;
        }
        if (rootPath.endsWith("/")) {
            rootPath = rootPath.substring(0, rootPath.length() - 1);
        }
        String uuid = UUID.randomUUID().toString().replace("-", "");
        
        // Needs a current RequestContext, because tenant code and account id are read from it.
        RequestContext rc = RequestContext.get();
        
        
        return rootPath + FileNameUtils.getAttachmentFileName(rc.getTenantCode(), rc.getAccountId(), uuid, fileName);
    }
    
    /**
     * Collects the client-side attachment settings: upload size limit, forbidden and allowed
     * extensions, preview settings and office edit mode. The preview block and the parameter-based
     * size limit are added only when the public parameters load.
     */
    public Map<String, Object> getAttSetting()
    {
        Map<String, Object> setting = new HashMap();
        List<String> forbiddenFileTypeList = new ArrayList<String>();
        
        long maxUploadSize = FileServiceFactory.getAttachmentFileService().maxUploadSize();
        // A non-positive service limit means no limit was reported, so 50 * 1024 * 1024 = 52428800
        // bytes is used.
        if(maxUploadSize <= 0) maxUploadSize = 50 * FILE_SIZE_MB;
        
        setting.put("attachmentUploadMaxSize",maxUploadSize);
        
        
        Map<String, Object> pubSysParam = ParameterReader.loadPublicParameterFromCache();
        if (pubSysParam != null)
        {
            Object forbidFileTypeParam = pubSysParam.get("forbidfiletype");
            if ((null != forbidFileTypeParam) && (StringUtils.isNotEmpty(forbidFileTypeParam.toString()))) {
                // Only the whole string is trimmed before splitting on commas, so " doc, exe"
                // yields "doc" and " exe".
                forbiddenFileTypeList.addAll(Arrays.asList(forbidFileTypeParam.toString().trim().split(",")));
            }
            
            String previewType = ParamUtil.getPreviewType();
            boolean wpsPreView = "21".equals(previewType);
            boolean onlyOfficePreview = "3".equals(previewType);
            boolean wpsV3Preview = ParamUtil.isWpsV3();
            Object previewStyle = ParamUtil.getPreviewStyle();
            Map<String, Object> attPreviewMap = new HashMap();
            // With type "21" and WPS V3 enabled, previewType becomes the JSON text from
            // getWpsV3Param instead of the plain code.
            if (wpsPreView && wpsV3Preview)
            {
            	previewType = getWpsV3Param(previewType);
            }else if(onlyOfficePreview){
            	Map<String, String> param = ParamUtil.getOnlyOfficeParam(true);
            	attPreviewMap.put("onlyofficeServerUrl", param.get("onlyOfficeServerUrl"));
            }
            attPreviewMap.put("previewType", previewType);
            attPreviewMap.put("previewStyle", previewStyle);
            attPreviewMap.put("allowFileSuffix", AttachmentKit.getAttExtPreviewSysParams().get("customExtList"));
            attPreviewMap.put("customPreviewUseDefaultType", getCustomPreviewUseDefaultType());
            setting.put("attPreview", attPreviewMap);
                    
            // The parameter holds megabytes as an Integer, and "0" leaves the service limit
            // unchanged. Example: 20 becomes 20971520 bytes; against a service limit of 52428800,
            // the smaller value, 20971520, is kept.
            if ((pubSysParam.get("maxuploadsize") != null) && (!"0".equals(pubSysParam.get("maxuploadsize").toString()))) {
                long mb = (Integer)pubSysParam.get("maxuploadsize");
                setting.put("attachmentUploadMaxSize", Math.min(mb * FILE_SIZE_MB, maxUploadSize));
            }
                    }
                    
              
        // Both lists come through localCache and are empty when the file service call fails.
        List<String> sysForbiddenExt = getForbiddenExtFromCache();
        List<String> whiteTypeList = getWhiteTypeListFromCache();
        
        forbiddenFileTypeList.addAll(sysForbiddenExt);
       
        // Merges the parameter list with the file service list. distinct() keeps the first
        // occurrence of each entry in order.
        setting.put("forbidfiletype", forbiddenFileTypeList.stream().distinct().collect(Collectors.toList()));
        
        // The whitelist key is omitted entirely when no allowed extensions are known.
        if (!whiteTypeList.isEmpty()) {
            setting.put("whitelist", whiteTypeList);
        }
             
        // The edit mode follows the same rules as the preview type: "21" with WPS V3 becomes JSON,
        // and "3" adds the onlyoffice server URL.
        String editType = ParamUtil.getEditType();
        boolean isWpsEdit = "21".equals(editType);
        if (isWpsEdit && ParamUtil.isWpsV3()){
        	editType = getWpsV3Param(editType);
        }
        setting.put("officeEditMode", editType);
        if("3".equals(editType)){
        	Map<String, String> param = ParamUtil.getOnlyOfficeParam(true);
        	setting.put("onlyofficeServerUrl", param.get("onlyOfficeServerUrl"));
        }
        return setting;
    }
    
    /**
     * Returns the raw string from the custom parameters, or null when the key is absent.
     */
    private String getCustomPreviewUseDefaultType(){
        Map<String, String> customParameterFromCache = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
        return customParameterFromCache.get("CUSTOM_PREVIEW_USE_DEFAULT_TYPE");
    }
    
    /**
     * Serialises the type code and the WPS V3 app id into one JSON object string, so the client
     * receives both in one field.
     */
    private String getWpsV3Param(String type){
    	Map<String, String> editParam = new HashMap<>();
    	editParam.put("type", type);
    	editParam.put("appId", ParamUtil.getWpsV3AppId());
    	return SerializationUtils.toJsonString(editParam);
    }
    
    /**
     * Reads the cached JSON list; if the cache entry is blank, loads the list from the file
     * service and caches it. If the load throws, the error is logged and an empty list is returned
     * without caching, so the next call tries again.
     */
    private List<String> getForbiddenExtFromCache(){
    	Object cached =  localCache.get(REDIS_ATT_FORBID_EXT_KEY);
	    List<String> sysForbiddenExt = new ArrayList<String>();
    	if (StringUtils.isNotBlank(cached))
    	{
    		sysForbiddenExt = SerializationUtils.fromJsonStringToList(cached.toString(), String.class);
    	}else {
    		
            try
            {
            	sysForbiddenExt = FileServiceFactory.getAttachmentFileService().getForbiddenExtensions();
            	localCache.put(REDIS_ATT_FORBID_EXT_KEY, SerializationUtils.toJsonString(sysForbiddenExt));
            }
            catch (Exception e)
            {
            	log.error("获取文件服务黑名单失败，msg:" + e.getMessage(), e);
            }
            
    	}

        return sysForbiddenExt;
    }
    
    /**
     * Same cache-then-load flow as getForbiddenExtFromCache, but for allowed extensions under its
     * own key.
     */
    private List<String> getWhiteTypeListFromCache(){
        
    	Object whiteStr =  localCache.get(REDIS_ATT_WHITE_LIST_KEY);
    	List<String> whiteTypeList = new ArrayList<String>();
        if (StringUtils.isNotBlank(whiteStr))
        {
        	whiteTypeList = SerializationUtils.fromJsonStringToList(whiteStr.toString(), String.class);
        }else{
            try
            {
            	whiteTypeList = FileServiceFactory.getAttachmentFileService().getAllowExtensions();
            	localCache.put(REDIS_ATT_WHITE_LIST_KEY, SerializationUtils.toJsonString(whiteTypeList));
            }
            catch (Exception e)
            {
            	log.error("获取文件服务白名单失败，msg:" + e.getMessage(), e);
            }
        }

        return whiteTypeList;
    }
    
    /**
     * Delegates to the watermark service looked up on every call.
     */
    public Object getAttachmentWaterMark(String formId) {
        IWaterMarkProxy waterMarkService = ServiceFactory.getService(IWaterMarkProxy.class);
        return waterMarkService.getAttachmentWaterMark(formId);
    }
    
    /**
     * Returns false without a request context. Otherwise an account listed in the system
     * property's JSON array forces encryption. Example: "[\"1001\"]" with account 1001 gives true.
     * Any other account falls back to the public "encrptypath" parameter.
     */
    @Override
    public boolean isEncrptyPath() {
    	if(RequestContext.get() == null){
    		return false;
    	}
        
        String accountId = RequestContext.get().getAccountId();
        
        String accountStr = System.getProperty("attachment.encrptypath.accountids", "[]");
        List<String> accounts = SerializationUtils.fromJsonStringToList(accountStr, String.class);
        if(accounts.contains(accountId)){
            return true;
        }
        return isSysEncryptPath();
    }
    
    /**
     * Missing or empty public parameters, or a missing key, give false; any text other than "true"
     * (case ignored) also gives false.
     */
    private Boolean isSysEncryptPath() {
        Map<String, Object> cache = SystemParamServiceHelper.loadPublicParametersFromCache();
        if (cache != null && cache.size() > 0){
            if (cache.get("encrptypath")!=null){
                return Boolean.parseBoolean(cache.get("encrptypath").toString());
            }
        }
        return false;
    }
    
    /**
     * Same rule as isSysEncryptPath, applied to the "imageencrptypath" key.
     */
    @Override
    public boolean isImageEncrptyPath() {
        Map<String, Object> cache = SystemParamServiceHelper.loadPublicParametersFromCache();
        if (cache != null && cache.size() > 0){
            if (cache.get("imageencrptypath")!=null){
                return Boolean.parseBoolean(cache.get("imageencrptypath").toString());
            }
        }
        return false;
    }
    
    @SdkInternal
    public boolean checkFilePermission(){
          IParameterReaderService parameterReaderService = ServiceSvcFactory.getService(IParameterReaderService.class);
          Map<String,Object> securityParam =parameterReaderService.loadPublicParameterFromCache("bos_filesecurityparam");
          return securityParam.size() == 0 ? Boolean.parseBoolean(System.getProperty("check.file.permission", "true")) : Boolean.parseBoolean(String.valueOf(securityParam.get("attpermission")));
    }
    
    @SdkInternal
    public boolean checkTempFilePermission(){
          // Controlled only by a system property, enabled unless set to something other than
          // "true".
          return Boolean.parseBoolean(System.getProperty("check.tempfile.permission", "true"));
    }
    
	@SdkInternal
	public void copyAttachmentField(DynamicObjectCollection oldDynObjColl, DynamicObjectCollection newDynObjColl) {
		// Without a page id, copied records get no pageid value.
		doCopyAttachmentField(oldDynObjColl, newDynObjColl, null);
	}
	
	@SdkInternal
	public void copyAttachmentField(DynamicObjectCollection oldDynObjColl, DynamicObjectCollection newDynObjColl, String pageId) {
		doCopyAttachmentField(oldDynObjColl, newDynObjColl, pageId);
	}
	
	/**
	 * Copies each attachment-field row from the old collection into the new one, with fresh
	 * bd_attachment records and file copies. Ids are reserved in one batch and matched to rows by
	 * index. A row whose attachment cannot be copied is left out of newDynObjColl, and its
	 * reserved id stays unused.
	 */
	private void doCopyAttachmentField(DynamicObjectCollection oldDynObjColl, DynamicObjectCollection newDynObjColl, String pageId) {
		Map<String, String> customParameterFromCache = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
		// Full JSON dumps of both collections are logged only when the custom parameter
		// Attachment_LOG_EXT is "true".
		Boolean isDoLog = Boolean.parseBoolean(customParameterFromCache.get("Attachment_LOG_EXT"));
		if(isDoLog) {
			log.debug("oldDynObjColl:"+SerializationUtils.toJsonString(oldDynObjColl));
			log.debug("newDynObjColl:"+SerializationUtils.toJsonString(newDynObjColl));
		}
		int count = oldDynObjColl.size();
		List<DynamicObject> copyAttFiledList = new ArrayList<>(10);
		log.debug("before genLongIds"+System.currentTimeMillis());
		long[] genLongIds = ORM.create().genLongIds("bd_attachment", count);
		log.debug("after genLongIds"+System.currentTimeMillis());
		for (int i = 0; i < count; i++) {
			DynamicObject oldDynObj = oldDynObjColl.get(i);
			log.debug("before OrmUtils.clone1"+System.currentTimeMillis());
			DynamicObject copyDynObj = (DynamicObject)OrmUtils.clone(oldDynObj,false, true); 
			log.debug("aftere OrmUtils.clone1"+System.currentTimeMillis());
			copyDynObj.getDataEntityState().setDirty(true);
			DynamicObject attachmentField = copyDynObj.getDynamicObject("fbasedataid");
			DynamicObject attachment = getNewAttachDynamicObject(genLongIds[i], attachmentField, pageId);
			if(attachment != null) {
				copyAttFiledList.add(attachment);
				// Points the copied row at the new record's id, so it no longer shares the
				// original attachment.
				copyDynObj.set("fbasedataid_id", genLongIds[i]);
				newDynObjColl.add(copyDynObj);
				
			}
		}
		if(!copyAttFiledList.isEmpty()) {
			log.debug("before ORM.create().save ,"+System.currentTimeMillis());
			DynamicObject[] copyAttFileds = copyAttFiledList.toArray(new DynamicObject[copyAttFiledList.size()]);
			// The records must be saved before the manager is notified, because the AttachmentInfo
			// entries carry their ids as attPkId.
			ORM.create().save(copyAttFileds);
			log.debug("after ORM.create().save ,"+System.currentTimeMillis());
			
			List<AttachmentInfo> attachmentInfoList = attFieldObjToAttachmentInfo(copyAttFiledList, pageId);
			IAttachmentManagerService managerService = (IAttachmentManagerService)ServiceFactory.getService("IAttachmentManagerService");
			// Reports the copies as uploads.
			managerService.afterDoOperation(attachmentInfoList, AttachmentOpType.Upload);
			
		}
		if(isDoLog) {
			log.debug("newDynObjColl2:"+SerializationUtils.toJsonString(newDynObjColl));
		}
	}
	
	/**
	 * Converts saved attachment records into AttachmentInfo for the upload notification. The
	 * page's view is fetched once and gives the entity number (none without a page id, when no
	 * view is found); the client is "mobile" when the
	 * request client is "mobile" or the view is a mobile view. The preview URL comes from the
	 * download URL with "download.do" replaced by "preview.do". The modify time is one shared
	 * timestamp for the batch.
	 */
	private static List<AttachmentInfo> attFieldObjToAttachmentInfo(List<DynamicObject> attObjList, String pageId){
		List<AttachmentInfo> resultList = new ArrayList<>(attObjList.size());
	    
	    SessionManager sm = SessionManager.getCurrent();
	    // Set on the current session before getViewNoPlugin looks up the view for pageId.
	    sm.setRequestThread(true);
	    IFormView formView = sm.getViewNoPlugin(pageId);
	    boolean isWeb = !"mobile".equals(RequestContext.get().getClient()) && !(formView instanceof IMobileView);
		Date today = new Date();
		for(int i=0;i<attObjList.size();i++){
            DynamicObject attObj = attObjList.get(i);
            AttachmentInfo attachmentInfo  = new AttachmentInfo();
            
            attachmentInfo.setAttSourceType(AttachmentType.attachmentfield);
            attachmentInfo.setExt(attObj.getString("type"));
            attachmentInfo.setFileName(attObj.getString("name"));
            attachmentInfo.setFileSize(attObj.getLong("size"));
            attachmentInfo.setDownloadUrl(attObj.getString("url"));
            attachmentInfo.setPreviewUrl(attachmentInfo.getDownloadUrl().replace("download.do", "preview.do"));
            attachmentInfo.setMark(attObj.getString("description"));
            attachmentInfo.setCreateTime(attObj.getDate("createtime"));
            attachmentInfo.setCreateUserId(String.valueOf(RequestContext.get().getCurrUserId()));
            attachmentInfo.setModifyTime(today);
            
            attachmentInfo.setEntityNum(formView == null ? null : formView.getEntityId());
            attachmentInfo.setAttPkId(attObj.getLong("id"));
            attachmentInfo.setClient(isWeb? "web": "mobile");
            resultList.add(attachmentInfo);
    	}
		return resultList;
		
	}
	
	@SdkInternal
	public List<Object> newAndCarryAttachmentField(DynamicObject dataEntity, DynamicProperty attachmentProperty) {
		return doNewAndCarryAttachmentField(dataEntity, attachmentProperty, null);
	}
	
	@SdkInternal
	public List<Object> newAndCarryAttachmentField(DynamicObject dataEntity, DynamicProperty attachmentProperty, String pageId) {
		return doNewAndCarryAttachmentField(dataEntity, attachmentProperty, pageId);
	}
	
	/**
	 * Gives the list of attachment ids to carry into a new bill. With copying disabled by
	 * file.addnewcopy.enable=false, the ids of the existing referenced attachments are returned
	 * unchanged. Otherwise each attachment is cloned with a new reserved id, and the new ids of the
	 * clones that are saved are returned; an attachment whose file cannot be copied is left out.
	 * If any row's referenced value is not a DynamicObject, an empty list is returned at once and
	 * nothing is saved.
	 */
	private List<Object> doNewAndCarryAttachmentField(DynamicObject dataEntity, DynamicProperty attachmentProperty, String pageId){
		DynamicObjectCollection fldValue= (DynamicObjectCollection)attachmentProperty.getValue(dataEntity);
		List<Object> ids = new ArrayList<>(10);
		// An empty or null field value returns an empty list before any ids are reserved.
		if(CollectionUtils.isEmpty(fldValue)) {
			return ids;
		}
		boolean copyEnble = Boolean.parseBoolean(System.getProperty("file.addnewcopy.enable", "true"));
		if(!copyEnble) {
			for(DynamicObject obj : fldValue) {
				Object refObj = ((MulBasedataProp)attachmentProperty).getRefBaseProp().getValue(obj);
				ids.add(((DynamicObject) refObj).getPkValue());
			}
			return ids;
		}
		log.debug("before genLongIds"+System.currentTimeMillis());
		long[] genLongIds = ORM.create().genLongIds("bd_attachment", fldValue.size());
		log.debug("after genLongIds"+System.currentTimeMillis());
		List<DynamicObject> copyAttFiledList = new ArrayList<>(10);
		for(int i=0; i<fldValue.size(); i++) {
			DynamicObject dynamicObject = fldValue.get(i);
			Object value = ((MulBasedataProp)attachmentProperty).getRefBaseProp().getValue(dynamicObject);
			if(!(value instanceof DynamicObject)) {
				return new ArrayList<>(10);
			}
			DynamicObject attachmentField = (DynamicObject)OrmUtils.clone((DynamicObject)value, false, true);
			attachmentField.getDataEntityState().setDirty(true);
			log.debug("before OrmUtils.clone2"+System.currentTimeMillis());
			DynamicObject attachment = getNewAttachDynamicObject(genLongIds[i], attachmentField, pageId);
			if(attachment != null) {
				ids.add(genLongIds[i]);
				copyAttFiledList.add(attachment);	
			}
		}
		if(!copyAttFiledList.isEmpty()) {
			log.debug("before ORM.create().save ,"+System.currentTimeMillis());
			DynamicObject[] copyAttFileds = copyAttFiledList.toArray(new DynamicObject[copyAttFiledList.size()]);
			// Unlike doCopyAttachmentField, this path saves through SaveServiceHelper instead of
			// ORM.save.
			SaveServiceHelper.save(copyAttFileds);
			log.debug("after ORM.create().save ,"+System.currentTimeMillis());
			
			List<AttachmentInfo> attachmentInfoList = attFieldObjToAttachmentInfo(copyAttFiledList, pageId);
			IAttachmentManagerService managerService = (IAttachmentManagerService)ServiceFactory.getService("IAttachmentManagerService");
			managerService.afterDoOperation(attachmentInfoList, AttachmentOpType.Upload);
		}
		return ids;
	}
	
	/**
	 * Returns null, and so skips the row, when there is no source record or getPath cannot produce
	 * a URL. Otherwise the clone gets the new file URL, the reserved id, a random number and uid,
	 * status "B" and tempfile "0".
	 */
	private DynamicObject getNewAttachDynamicObject(long genLongId, DynamicObject attachmentField, String pageId) {
		if(attachmentField == null) {
			return null;
		}
		DynamicObject attachment = (DynamicObject)OrmUtils.clone(attachmentField,false, true);
		log.debug("aftere OrmUtils.clone2"+System.currentTimeMillis());
		String newPath = getPath(attachmentField);
		if(newPath == null) {
			return null;
		}
		log.debug("after fileService.upload ,"+System.currentTimeMillis());
		attachment.set("url", newPath);
		attachment.set("id", genLongId);
		attachment.set("number", UUID.randomUUID());
		attachment.set("uid", AttachmentServiceHelper.generateUid());
		attachment.set("status", "B");
		attachment.set("tempfile", "0");
	
		// The page id is written only when one is given, so a clone keeps whatever pageid it
		// carried.
		if(StringUtils.isNotBlank(pageId)) {
			attachment.set("pageid", pageId);
		}
		return attachment;
	}
	
	/**
	 * Copies the record's file into the temp file cache and returns its full URL, or null when no
	 * usable path is found. The stored URL is URL-decoded first. A temp-file download URL is
	 * returned as is, without copying.
	 */
	private String getPath(DynamicObject attachmentField) {
		String path = attachmentField.getString("url");
		log.debug("getPath start = "+path);
		try {
			path = URLDecoder.decode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.warn("decode解析path异常 ： "+ path); 
		}
		if(path.contains("tempfile/download.do")) {
			return path;
		}else {
			// Resolves the stored path to the file service's real path. A "download.do?path="
			// prefix is cut away, and leading double slashes are collapsed. Example:
			// ".../download.do?path=//t1/a/x.pdf" becomes "/t1/a/x.pdf".
			path = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(path);
			
			if(path.contains("download.do?path=")) {
				path = path.split("download.do\\?path=")[1];
				while(path.startsWith("//")) {
					path = path.replaceFirst("//", "/"); 
				}
			}
			log.debug("after getRealPath = "+path);
		}
		
		// A path without any "/" cannot yield a file name, so no copy is made.
		if(StringUtils.isBlank(path) || !path.contains("/")) {
			return null;
		}
		
		String fileName = path.substring(path.lastIndexOf("/")+1);
		log.debug("before fileService.getInputStream path = "+path + " ,"+System.currentTimeMillis());
		InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path);
		log.debug("after fileService.getInputStream path = "+path + " ,"+System.currentTimeMillis());

		path = dealPath(path);
		FileItemExt item = new FileItemExt(fileName, path, in);
		item.setSource(FileSource.ATTACHMENT_FIELD);
		item.setCreateNewFileWhenExists(true);
		
		log.debug("before fileService.upload ,"+System.currentTimeMillis());
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		// The copy lives in the temp file cache for 2 * 60 * 60 = 7200 seconds, stored under the
		// original file name.
		int timeout = 2 * 60 * 60;
		String newPath;
		try {
			newPath = cache.saveAsUrl(item.getFileName(), in, timeout);
		} finally {
			FileSecurityUtil.safeClose(in);
		}
		// The cache returns a relative URL, so the client context path, ending in "/", is put in
		// front of it.
		String address = RequestContext.get().getClientFullContextPath();
		if(!address.endsWith("/")) {
			address = address + "/";
		}
		return address + newPath;
	}
	
	/**
	 * Keeps the directory and extension and replaces the base name with a short UUID plus "_COPY".
	 * Example: "/t1/a/report.pdf" becomes "/t1/a/<uuid8>_COPY.pdf". Paths that are blank or lack
	 * "." or "/" come back unchanged.
	 */
	private String dealPath(String path) {
		if(!StringUtils.isBlank(path) && path.contains(".") && path.contains("/")){
			String ext = path.substring(path.lastIndexOf("."));
			String prefixPath = path.substring(0, path.lastIndexOf("/")+1);
			
			return prefixPath+Uuid8.generateShortUuid() + "_COPY"+ext;
		}
		return path;
	}
	
	/**
	 * Delegates to BillFileMappingWriter, which records how bills map to the given files.
	 */
	public void writeBillFileMapping(List<AttachmentInfo> infos) {
		BillFileMappingWriter.write(infos);
	}

	/**
	 * Asks FilePremissionUtil for the stored right value of this page.
	 */
	public boolean hasWF(String pageId) {
		return FilePremissionUtil.tryGetHasRightValue(pageId);
	}
}
