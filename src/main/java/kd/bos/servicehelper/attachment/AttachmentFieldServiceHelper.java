/*
 * Maintains attachments held in attachment fields, which are bd_attachment records. The info
 * lookup reads one record and derives the file-service path from its stored URL, and
 * saveTempAttachments keeps a page's JSON in a distributed cache for two hours. batchRemoveAtt
 * walks the entries or sub-entries of a bill type, loads the bills whose rows match the given row
 * keys, strips matching attachment references from those rows and saves the changed bills, then
 * can delete the records and their files. During removal, row keys and attachment ids are compared
 * as strings.
 */
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.attachment.util.AttachmentOpLogUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.mservice.svc.attach.IAttachmentFieldModelProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 附件字段服务：附件字段的附件信息、临时附件的超时与登记、从分录行移除附件。
 */
public class AttachmentFieldServiceHelper {

    private static final Log log = LogFactory.getLog(AttachmentFieldServiceHelper.class);

    /**
     * 附件字段的附件记录实体
     */
    private static final String ENTITY_ATTACHMENT = "bd_attachment";

    /**
     * 临时附件登记的缓存区域
     */
    private static final String CACHE_REGION = "bos_attachmentfield";

    /**
     * 临时附件登记的缓存键前缀，后接页面标识
     */
    private static final String TEMP_ATTACHMENTS_KEY = "TempAttachments_";

    /**
     * 临时附件登记的有效期：与临时文件相同，2小时
     */
    private static final int TEMP_ATTACHMENTS_TIMEOUT = 2 * 60 * 60;

    /**
     * Distributed cache in the bos_attachmentfield region; entries written by saveTempAttachments
     * expire after TEMP_ATTACHMENTS_TIMEOUT, which is 7200 seconds.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(CACHE_REGION, new DistributeCacheHAPolicy(true, true));

    private AttachmentFieldServiceHelper() {
    }

    /**
     * 取附件字段附件的信息
     *
     * @param attPkId 附件主键（bd_attachment）
     * @return 文件名、大小和文件服务上的路径
     */
    public static AttachmentDto getAttachmentInfoByAttPk(String attPkId) {
        // attPkId must be a decimal long; a blank or non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        DynamicObject attachment = BusinessDataServiceHelper.loadSingle(Long.valueOf(attPkId), ENTITY_ATTACHMENT);
        AttachmentDto dto = new AttachmentDto();
        dto.setFilename(attachment.getString("name"));
        dto.setSize(attachment.getLong("size"));
        // The stored url is a full download address, so the file-server path is extracted from it.
        dto.setResourcePath(AttachmentOpLogUtil.getPathFromUrl(attachment.getString("url"),
                AttachmentOpLogUtil.LOCATION_FILE_SERVER));
        return dto;
    }

    /**
     * 取页面上已超时的临时附件
     *
     * @param pageId 页面标识
     * @return 已超时的临时附件
     */
    public static List<DynamicObject> getTimeOutAttList(String pageId) {
        // The remote model service is looked up on every call; nothing is cached here.
        IAttachmentFieldModelProxy proxy = ServiceFactory.getService(IAttachmentFieldModelProxy.class);
        return proxy.getTimeOutAttList(pageId);
    }

    /**
     * 登记页面的临时附件：附件编辑页面关闭时，把页面标识、单据主键、单据编号存入缓存，
     * 单据保存时以此校验和处理该页面的临时附件（操作参数 AttachmentField）
     *
     * @param attachmentFieldJson JSON：PageId、PkId、BillNo
     */
    public static void saveTempAttachments(String attachmentFieldJson) {
        // The JSON is stored unchanged and only PageId is checked; a missing or blank PageId skips
        // caching silently.
        Map<String, Object> attachmentField = SerializationUtils.fromJsonString(attachmentFieldJson, Map.class);
        Object pageId = attachmentField.get("PageId");
        if (pageId == null || StringUtils.isBlank(pageId.toString())) {
            return;
        }
        // For PageId abc the key is TempAttachments_abc, so a later call for the same page writes
        // to the same key.
        cache.put(TEMP_ATTACHMENTS_KEY + pageId, attachmentFieldJson, TEMP_ATTACHMENTS_TIMEOUT);
    }

    /**
     * 从单据的分录行移除附件字段中的附件
     *
     * @param entityNum  单据标识
     * @param tableName  附件字段的表名
     * @param attIds     要移除的附件主键
     * @param entryPkIds 附件所在分录行的主键
     * @param source     附件所在位置：单据体或子单据体
     * @param deleteFile 是否同时删除附件记录和文件服务上的文件
     */
    public static void batchRemoveAtt(String entityNum, String tableName, Object[] attIds, Object[] entryPkIds,
            AttachmentRemoveSource source, boolean deleteFile) {
        // A missing entity, empty attIds or null entryPkIds end the call after a log line; an
        // empty entryPkIds array passes this check and changes no rows, yet still reaches
        // deleteAttachments when deleteFile is true.
        if (StringUtils.isBlank(entityNum) || attIds == null || attIds.length == 0 || entryPkIds == null
                || !EntityMetadataCache.isDefined(entityNum)) {
            log.info("移除附件时单据不存在或参数为空：" + entityNum);
            return;
        }
        // String sets make matching independent of the caller's types: row keys 5 (a number) and
        // "5" both match a row whose key prints as 5.
        Set<String> attIdSet = toStringSet(attIds);
        Set<String> entryIdSet = toStringSet(entryPkIds);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
        List<DynamicObject> changedBills = new ArrayList<>();
        // Every entry type of the bill is scanned, and only those of the requested kind are used.
        for (EntityType entryType : entityType.getAllEntities().values()) {
            if (!isSourceEntry(entryType, source)) {
                continue;
            }
            String entryPath = getEntryPath(entryType);
            List<Object> ids = new ArrayList<>(entryPkIds.length);
            for (Object entryPkId : entryPkIds) {
                // Keys are converted to each entry's primary key type for the query filter, while
                // matching in memory uses the string sets.
                ids.add(entryType.getPrimaryKey().convert(entryPkId));
            }
            QFilter filter = new QFilter(entryPath + ".id", "in", ids);
            for (DynamicObject bill : BusinessDataServiceHelper.load(entityNum, "id", new QFilter[] { filter })) {
                // The dotted path is split so removeFromRows can descend one level at a time;
                // entryentity.subentryentity gives two levels.
                if (removeFromRows(bill, entryPath.split("\\."), 0, entryIdSet, attIdSet)) {
                    changedBills.add(bill);
                }
            }
        }
        if (!changedBills.isEmpty()) {
            // The changed bills are saved in a single call after every entry type has been
            // processed.
            SaveServiceHelper.save(changedBills.toArray(new DynamicObject[0]));
        }
        log.info("从" + entityNum + "（" + tableName + "）的分录行" + entryIdSet + "移除附件" + attIdSet + "，涉及单据"
                + changedBills.size() + "张");
        // Records and files are deleted only after the bills stop referencing them; with
        // deleteFile false the bd_attachment records stay.
        if (deleteFile) {
            deleteAttachments(attIds);
        }
    }

    /**
     * 分录类型是否为附件所在的位置
     */
    private static boolean isSourceEntry(EntityType entryType, AttachmentRemoveSource source) {
        // A SubEntryType is excluded from ENTRY explicitly, so a sub-entry counts only when
        // SUB_ENTRY is requested.
        if (source == AttachmentRemoveSource.SUB_ENTRY) {
            return entryType instanceof SubEntryType;
        }
        return entryType instanceof EntryType && !(entryType instanceof SubEntryType);
    }

    /**
     * 分录在单据中的路径，如 entryentity、entryentity.subentryentity
     */
    private static String getEntryPath(EntityType entryType) {
        // Walks up through the parents, stopping before the main entity and prefixing each name:
        // subentryentity under entryentity gives entryentity.subentryentity.
        StringBuilder path = new StringBuilder(entryType.getName());
        DynamicObjectType parent = entryType.getParent();
        while (parent != null && !(parent instanceof MainEntityType)) {
            path.insert(0, parent.getName() + ".");
            parent = parent.getParent();
        }
        return path.toString();
    }

    /**
     * 沿分录路径找到主键在 entryIdSet 中的分录行，去掉其附件字段中引用 attIdSet 的行
     *
     * @return 有改动时返回true
     */
    private static boolean removeFromRows(DynamicObject parent, String[] entryPath, int level, Set<String> entryIdSet,
            Set<String> attIdSet) {
        // Rows at intermediate levels are all descended into without filtering; only rows at the
        // last level are matched against entryIdSet.
        boolean changed = false;
        for (DynamicObject row : parent.getDynamicObjectCollection(entryPath[level])) {
            if (level < entryPath.length - 1) {
                // The non-short-circuit |= keeps changed true once any branch removes something,
                // and the recursion still visits every row.
                changed |= removeFromRows(row, entryPath, level + 1, entryIdSet, attIdSet);
                continue;
            }
            if (!entryIdSet.contains(String.valueOf(row.getPkValue()))) {
                continue;
            }
            // Every attachment property on a matched row is cleaned, not just one field.
            for (DynamicProperty property : row.getDataEntityType().getProperties()) {
                if (!(property instanceof AttachmentProp)) {
                    continue;
                }
                DynamicObjectCollection attRows = (DynamicObjectCollection) row.get(property);
                // Each reference row holds the attachment id in fbasedataid_id; rows whose id
                // string is in attIdSet are removed, and removeIf reports whether any were.
                changed |= attRows.removeIf(attRow -> attIdSet.contains(String.valueOf(attRow.get("fbasedataid_id"))));
            }
        }
        return changed;
    }

    /**
     * 删除附件记录及其在文件服务上的文件
     */
    private static void deleteAttachments(Object[] attIds) {
        // Each id must parse as a long; a null or non-numeric id throws before anything is
        // deleted.
        List<Object> ids = new ArrayList<>(attIds.length);
        for (Object attId : attIds) {
            ids.add(Long.valueOf(attId.toString()));
        }
        QFilter[] filters = new QFilter[] { new QFilter("id", "in", ids) };
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        for (DynamicObject attachment : BusinessDataServiceHelper.load(ENTITY_ATTACHMENT, "id,url", filters)) {
            String url = attachment.getString("url");
            // A file is deleted only when its URL is recognised as a file-server location; for
            // other locations only the record is removed.
            if (AttachmentOpLogUtil.LOCATION_FILE_SERVER.equals(AttachmentOpLogUtil.getLocationTypeByUrlV1(url))) {
                fileService.delete(AttachmentOpLogUtil.getPathFromUrl(url, AttachmentOpLogUtil.LOCATION_FILE_SERVER));
            }
        }
        // The records are deleted after their files, using the same id filter.
        DeleteServiceHelper.delete(ENTITY_ATTACHMENT, filters);
    }

    /**
     * Null values are skipped and duplicates collapse into one entry.
     */
    private static Set<String> toStringSet(Object[] values) {
        Set<String> set = new HashSet<>(values.length);
        for (Object value : values) {
            if (value != null) {
                set.add(value.toString());
            }
        }
        return set;
    }
}
