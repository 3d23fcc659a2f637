/*
 * Runs the pop-up form that edits one attachment cell of a parent grid row. afterCreateNewData
 * reads the parent's custom parameters, stores row, field key and entity data in the page cache,
 * configures the attachmentfield control and loads the given attachment ids. propertyChanged marks
 * the page as changed and removes attachments taken out of the field. beforeClosed refuses to
 * close while uploads are pending or temporary attachments have timed out; otherwise it returns
 * the successful attachment ids to the parent. The page cache is the state these steps share, so
 * afterCreateNewData must run before the others read row, fieldKey or entityNum.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;

public class EntryGridAttachFieldPlugin extends AbstractFormPlugin implements IDataModelChangeListener {

    private final static String ATTFIELDKEY = "attachmentfield";
    private final static String BILL_ENTRY_PKID = "billentrypkid";
    private final static String IS_FROM_SUB_ENTRY = "isFromSubEntry";
    //定义附件变更标识
    private final static String ISCHANGED = "isChanged";
    private final static String TABLENAME = "tableName";

    private static final String ATT_SUCCESS_STATUS="B";
    private static final String ATT_SUCCESS="success";

    public void beforeClosed(BeforeClosedEvent e) {
        //有附件正在上传时不允许关闭
        if(hasAttachmentUploading()){
            this.getView().showTipNotification(ResManager.loadKDString("附件上传中，请稍后再试。", "Save_8", "bos-entity-business"));
            e.setCancel(true);
            return;
        }

        //检查临时附件是否超时，若超时则拒绝关闭
        Boolean hasTimeoutAtt = Boolean.FALSE;
        StringBuilder timeoutMessage = new StringBuilder(ResManager.loadKDString("临时附件已超时，请重新上传以下文件:\r\n", "TempAttTimeOutValidator_0", "bos-mservice-operation"));
        // Each timed-out temporary attachment of this page adds its name on a new line; if there
        // is any, a confirm dialog lists them and closing is cancelled.
        List<DynamicObject> timeOutAttList =  AttachmentFieldServiceHelper.getTimeOutAttList(this.getView().getPageId());
        if (!CollectionUtils.isEmpty(timeOutAttList)) {
            for (DynamicObject attDynamicObj : timeOutAttList) {
                timeoutMessage.append(attDynamicObj.getLocaleString("name").getLocaleValue()).append("\r\n");
                hasTimeoutAtt = Boolean.TRUE;
            }
        }
        if (hasTimeoutAtt) {
            this.getView().showConfirm(timeoutMessage.toString(), MessageBoxOptions.OK);
            e.setCancel(true);
            return;
        }

        List<Object> ids = new ArrayList<>();
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        Map<String, Object> returnValue = new HashMap<>();
        // row was stored by afterCreateNewData; if it is missing, parseInt throws.
        int row = Integer.parseInt(pageCache.get("row"));
        String attachKey = pageCache.get("fieldKey");
        // k and r echo the keys the parent passed in for field and row, and data carries the
        // attachment ids that are kept.
        returnValue.put("k", attachKey);
        returnValue.put("r", row);
        returnValue.put("data", ids);
        // isSuccessDelAtt is passed through as the cached string, or null if nothing stored it.
        returnValue.put("isSuccessDelAtt", pageCache.get("isSuccessDelAtt"));

        //附件关闭时，将缓存中的isChanged放入返回值
        boolean isChanged = Boolean.parseBoolean(pageCache.get(ISCHANGED));
        returnValue.put(ISCHANGED,isChanged);

        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection)getModel().getValue(ATTFIELDKEY);
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String status = dynamicObject.getDynamicObject("fbasedataid").getString("status");
            // Only attachments whose file status is B or success are returned; attachments in any
            // other status are left out of data.
            if (ATT_SUCCESS_STATUS.equals(status) || ATT_SUCCESS.equals(status)) {
                // ids was already put into returnValue, so adding to the list here also fills the
                // map's data entry.
                ids.add(dynamicObject.get("fbasedataid_id"));
            }
        }
        //附件关闭时调用接口存入缓存信息
        Map<String, Object> attachmentField = new HashMap<>();
        Object pkId = this.getView().getModel().getDataEntity().getPkValue();
        attachmentField.put("PageId",this.getView().getPageId());
        attachmentField.put("PkId",pkId);
        Object billNo = this.getView().getFormShowParameter().getCustomParam("billno");
        attachmentField.put("BillNo",billNo);

        // Saves the page id, bill pk and billno as one JSON string for the temporary-attachment
        // service before the result is handed to the parent.
        AttachmentFieldServiceHelper.saveTempAttachments(SerializationUtils.toJsonString(attachmentField));
        this.getView().returnDataToParent(returnValue);
    }


    @SuppressWarnings("unchecked")
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing l parameter means unlocked, and any value other than true (case ignored) also
        // counts as unlocked.
        boolean lock = Boolean
                .parseBoolean(customParams.get("l") != null ? customParams.get("l").toString() : "false");
        List<Long> data = (List<Long>) customParams.get("v");
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        // r, k and tempAttPageId must be present, since toString on a missing one throws; a
        // missing entityNum or logEntityNum becomes the text null through String.valueOf.
        pageCache.put("row", customParams.get("r").toString());
        pageCache.put("fieldKey", customParams.get("k").toString());
        //加载附件信息前将父界面的pageid存入pagecache
        pageCache.put("tempAttPageId", customParams.get("tempAttPageId").toString());
        pageCache.put("entityNum", String.valueOf(customParams.get("entityNum")));
        pageCache.put("logEntityNum", String.valueOf(customParams.get("logEntityNum")));
        // A blank table name is stored as an empty string.
        pageCache.put(TABLENAME,StringUtils.isBlank(customParams.get(TABLENAME)) ? "" : String.valueOf(customParams.get(TABLENAME)));

        // step1: 附件的原始业务属性设置
        Map<String, Object> meta = new HashMap<>();
        // A maxAtmCount of 0 adds no maxatmcount entry to the metadata.
        if (!"0".equals(customParams.get("maxAtmCount").toString())) {
            meta.put("maxatmcount", customParams.get("maxAtmCount"));
        }

        // The cast needs maxAtmSize to arrive as an Integer. The values 0 and 20 add no maxatmsize
        // entry, while any other value, such as 50, is set.
        int maxAtmSize = (int) customParams.get("maxAtmSize");
        if (maxAtmSize != 0 && maxAtmSize != 20) {
            meta.put("maxatmsize", maxAtmSize);
        }
        //支持从客户端进行添加
        meta.put("sct", true);
        //支持从云盘获取
        meta.put("scd", true);
        //支持从手机进行上传
        meta.put("smk", true);
        //设置允许的扩展名
        if (StringUtils.isNotBlank(customParams.get("extendName"))) {
            meta.put("ext", customParams.get("extendName"));
        }
        //放入排序字段
        meta.put("sortField", customParams.get("sortField"));
        //放入排序方式
        meta.put("sortType", customParams.get("sortType"));
        //设置重复文件控制
        meta.put("checkDuplicateFileName", customParams.get("checkDuplicateFileName"));
        //设置拖拽上传
        meta.put("dragAtm", customParams.get("dragAtm"));
        Map<String, Object> item = new HashMap<>();
        item.put("item", meta);

        // Applies the meta map, wrapped under item, to the attachmentfield control before the
        // field value is loaded.
        this.getView().updateControlMetadata("attachmentfield", item);

        // step2: 附件字段的数值处理
        getModel().setValue("attachmentfield", data.toArray());

        // step3: 对预览是否锁定，进行逻辑处理。
        this.getView().setEnable(!lock, "attachmentfield");
    }

    /**
     * Runs for every property change, so isChanged is set even when no attachment id differs.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        this.getView().getPageCache().put(ISCHANGED,"true");
        // A null change set stops here, after the page has been marked as changed.
        if (Objects.isNull(e.getChangeSet())) {
            return;
        }
        List<Object> deleteIds = new ArrayList<>(10);
        for (ChangeData changeData : e.getChangeSet()) {
            DynamicObjectCollection oldValue = (DynamicObjectCollection) changeData.getOldValue();
            DynamicObjectCollection newValue = (DynamicObjectCollection) changeData.getNewValue();
            List<String> oldIds = new ArrayList<>();
            List<String> newIds = new ArrayList<>();
            for (DynamicObject obj :oldValue) {
                // Rows without fbasedataid_id are skipped, so they never count as removed.
                if (obj.get("fbasedataid_id") == null) {
                    continue;
                }
                oldIds.add(obj.get("fbasedataid_id").toString());
            }

            for (DynamicObject obj :newValue) {
                if (obj.get("fbasedataid_id") == null) {
                    continue;
                }
                newIds.add(obj.get("fbasedataid_id").toString());
            }

            // removeAll leaves the ids present before but not after: for old [1,2,3] and new
            // [2,3], only 1 is scheduled for removal.
            oldIds.removeAll(newIds);
            for (Object id :oldIds) {
                // Ids were gathered as strings and are parsed back to Long for the removal call.
                deleteIds.add(Long.parseLong(id.toString()));
            }
        }

        if (!deleteIds.isEmpty()) {
            String entityNum = this.getView().getPageCache().get("entityNum");
            String tableName = this.getView().getPageCache().get(TABLENAME);
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object entryPkId = customParams.get(BILL_ENTRY_PKID);
            // isFromSubEntry counts only when its text is true; a missing parameter becomes the
            // string null, so it is false and ENTRY is chosen.
            Boolean isFromSubEntry = Boolean.valueOf(String.valueOf(customParams.get(IS_FROM_SUB_ENTRY)));
            AttachmentRemoveSource removeSource = isFromSubEntry ? AttachmentRemoveSource.SUB_ENTRY : AttachmentRemoveSource.ENTRY;

            // Removes all collected attachments in one call, scoped to the cached entity number
            // and table name and to the single parent entry row pk.
            AttachmentFieldServiceHelper.batchRemoveAtt(entityNum, tableName, deleteIds.toArray(), new Object[]{entryPkId}, removeSource, false);
        }
    }

    /**
     * 是否有附件正在上传
     */
    private boolean hasAttachmentUploading() {
        IPageCache cache = this.getView().getService(IPageCache.class);
        // The upload marker is keyed by this page's id; any non-blank value counts as an upload in
        // progress.
        String uploadingAttJson = cache.get("UploadingAtt" + this.getView().getPageId());
        return StringUtils.isNotBlank(uploadingAttJson);
    }
}
