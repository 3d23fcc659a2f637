/*
 * Keeps the bill-to-file mapping entity in step with attachment info. Each file-server attachment
 * is keyed by its file path plus attachment primary key. write updates existing rows, while the
 * sync variant only adds rows that are missing. Both go through save, which finds the path from
 * the download URL and writes every row in one batch. Removal deletes all rows for a path.
 */
package kd.bos.attachment.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mservice.attachment.SyncStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据与文件的映射（bos_bill_file_mapping）：记录文件服务上的文件属于哪张单据的哪个附件，
 * 供在线预览、编辑按文件路径找回附件。一个文件路径与一个附件主键对应一条记录。
 */
public class BillFileMappingWriter {

    private static final Log log = LogFactory.getLog(BillFileMappingWriter.class);

    private static final String ENTITY_MAPPING = "bos_bill_file_mapping";

    private static final String FIELD_ENTITYNUM = "entitynum";
    private static final String FIELD_BILLPKID = "billpkid";
    private static final String FIELD_ATTKEY = "attkey";
    private static final String FIELD_ATTPKID = "attpkid";
    private static final String FIELD_FIELDTYPE = "fieldtype";
    private static final String FIELD_FILENAME = "filename";
    private static final String FIELD_PATH = "path";
    private static final String FIELD_SYNCSTATUS = "syncstatus";

    private BillFileMappingWriter() {
    }

    /**
     * 写入附件的映射：已有的记录按附件信息更新，没有的新增
     *
     * @param infos 附件信息
     */
    public static void write(List<AttachmentInfo> infos) {
        save(infos, true);
    }

    /**
     * 同步附件的映射：附件发往客户端前补上还没有映射的附件，已有的记录不改
     *
     * @param infos 附件信息
     */
    public static void syncWriteFileBillMapping(List<AttachmentInfo> infos) {
        save(infos, false);
    }

    /**
     * 删除文件的映射
     *
     * @param path 文件路径
     * @param type 文件类型（attach：附件）
     */
    public static void removeMappingRecord(String path, String type) {
        if (StringUtils.isBlank(path)) {
            return;
        }
        // The delete filters by path only, so rows for every attachment key on that path go. The
        // type argument is only logged.
        int count = DeleteServiceHelper.delete(ENTITY_MAPPING, new QFilter[] { new QFilter(FIELD_PATH, "=", path) });
        log.info("删除单据文件映射：" + type + " " + path + "，共" + count + "条");
    }

    private static void save(List<AttachmentInfo> infos, boolean updateExists) {
        // Null or empty input returns before any query.
        if (infos == null || infos.isEmpty()) {
            return;
        }
        List<DynamicObject> mappings = new ArrayList<>(infos.size());
        for (AttachmentInfo info : infos) {
            String downloadUrl = info.getDownloadUrl();
            String locationType = AttachmentOpLogUtil.getLocationTypeByUrlV1(downloadUrl);
            // 只有文件服务上的文件才有映射；临时文件和外部链接没有
            if (!AttachmentOpLogUtil.LOCATION_FILE_SERVER.equals(locationType) || info.getAttPkId() == null) {
                continue;
            }
            // For a file-server URL this is the decoded path= parameter, or the address itself
            // when it has none.
            String path = AttachmentOpLogUtil.getPathFromUrl(downloadUrl, locationType);
            QFilter[] filters = new QFilter[] { new QFilter(FIELD_PATH, "=", path),
                    new QFilter(FIELD_ATTPKID, "=", info.getAttPkId()) };
            DynamicObject mapping = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_MAPPING,
                    FIELD_PATH + "," + FIELD_ATTPKID, filters);
            // In sync mode an existing row is left untouched and is not added to the save batch.
            if (mapping != null && !updateExists) {
                continue;
            }
            // Path and attachment key are set only on new rows. Existing rows already hold them
            // and get only the descriptive fields refreshed.
            if (mapping == null) {
                mapping = BusinessDataServiceHelper.newDynamicObject(ENTITY_MAPPING);
                mapping.set(FIELD_PATH, path);
                mapping.set(FIELD_ATTPKID, info.getAttPkId());
            }
            mapping.set(FIELD_ENTITYNUM, info.getEntityNum());
            mapping.set(FIELD_BILLPKID, info.getBillPkId());
            mapping.set(FIELD_ATTKEY, info.getAttKey());
            mapping.set(FIELD_FIELDTYPE, getFieldType(info).getValue());
            mapping.set(FIELD_FILENAME, info.getFileName());
            // Every row written here is marked successfully synced.
            mapping.set(FIELD_SYNCSTATUS, SyncStatus.Success.getValue());
            mappings.add(mapping);
        }
        if (!mappings.isEmpty()) {
            SaveServiceHelper.save(mappings.toArray(new DynamicObject[0]));
            log.info("写入单据文件映射" + mappings.size() + "条");
        }
    }

    /**
     * 附件所在控件类型：附件信息未给出时按附件来源类型推断
     */
    private static FieldType getFieldType(AttachmentInfo info) {
        // An explicit field type wins. Otherwise a panel source maps to AttachmentPanel, a field
        // source maps to AttachmentEdit, and any other source, including null, maps to Single.
        if (info.getFieldType() != null) {
            return info.getFieldType();
        }
        if (info.getAttSourceType() == AttachmentType.attachmentpanel) {
            return FieldType.AttachmentPanel;
        }
        if (info.getAttSourceType() == AttachmentType.attachmentfield) {
            return FieldType.AttachmentEdit;
        }
        return FieldType.Single;
    }
}
