/*
 * Registers files in the attachment entity, resolves a client value to a record, and removes
 * records. Each save gives every file a new random number that maps to its real path. Several
 * records may share one path. Lookups accept either the number or the raw path, and both go
 * through findAttach. Removal reports how many records held the path before the delete, so the
 * caller can decide whether the file itself may be deleted.
 */
package kd.bos.attachment.manage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 附件中心的附件记录服务：每个存入文件服务的文件登记为一条附件记录（bos_svc_attachment），
 * 以编号对应文件的真实路径；同一路径可被多条记录引用，删除时据引用数决定是否删除文件。
 */
public class AttachManageService {

    private static final Log log = LogFactory.getLog(AttachManageService.class);

    /**
     * 附件记录实体
     */
    protected static final String ENTITY_ATTACHMENT = "bos_svc_attachment";

    private static final String FIELD_ID = "id";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_EXT = "ext";
    private static final String FIELD_PATH = "path";
    private static final String FIELD_SIZE = "size";
    private static final String FIELD_BIZAPPID = "bizappid";
    private static final String FIELD_IDENTIFY = "identify";
    private static final String FIELD_SOURCE = "source";
    private static final String FIELD_ORGID = "orgid";

    /**
     * 登记附件记录
     *
     * @param attachInfos 附件信息，路径为文件服务上的真实路径
     * @return 各附件的编号，与入参顺序一致
     */
    public List<String> saveAttach(List<AttachInfo> attachInfos) {
        // The numbers list and the record array are filled at the same index, so the returned
        // numbers follow the input order. An empty input saves an empty array and returns an empty
        // list.
        List<String> numbers = new ArrayList<>(attachInfos.size());
        DynamicObject[] attachs = new DynamicObject[attachInfos.size()];
        for (int i = 0; i < attachInfos.size(); i++) {
            AttachInfo info = attachInfos.get(i);
            // A UUID with its hyphens removed leaves 32 hexadecimal characters, which become the
            // record number.
            String number = UUID.randomUUID().toString().replace("-", "");
            DynamicObject attach = BusinessDataServiceHelper.newDynamicObject(ENTITY_ATTACHMENT);
            attach.set(FIELD_NUMBER, number);
            attach.set(FIELD_NAME, info.getName());
            attach.set(FIELD_EXT, info.getExt());
            attach.set(FIELD_PATH, info.getPath());
            attach.set(FIELD_SIZE, info.getSize());
            attach.set(FIELD_BIZAPPID, info.getBizAppId());
            // 摘要为空白（" "）表示尚未计算，存为空，由后台计算后补齐
            attach.set(FIELD_IDENTIFY, StringUtils.isBlank(info.getIdentify()) ? "" : info.getIdentify());
            attach.set(FIELD_SOURCE, info.getSource());
            attach.set(FIELD_ORGID, info.getOrgId());
            attachs[i] = attach;
            numbers.add(number);
        }
        // All records are written in a single save call after the loop has built them.
        SaveServiceHelper.save(attachs);
        log.info("附件中心登记附件：" + numbers);
        return numbers;
    }

    /**
     * 登记一条附件记录
     *
     * @param attachInfo 附件信息
     * @return 附件编号
     */
    public String saveAttach(AttachInfo attachInfo) {
        // Wraps the single record in a one-element list and returns the only number that comes
        // back.
        return saveAttach(Collections.singletonList(attachInfo)).get(0);
    }

    /**
     * 移除附件记录
     *
     * @param numberOrPath 附件编号或文件真实路径
     * @return 文件的真实路径及移除前引用它的记录数；未登记的文件返回原值和0
     */
    public AttachIdentify removeAttach(String numberOrPath) {
        // When no record matches, the input value is returned unchanged with count 0, so the
        // caller can treat it as an unregistered path.
        DynamicObject attach = findAttach(numberOrPath);
        if (attach == null) {
            return new AttachIdentify(numberOrPath, 0);
        }
        String path = attach.getString(FIELD_PATH);
        QFilter pathFilter = new QFilter(FIELD_PATH, "=", path);
        // The count is taken before the delete, so it includes the record being removed. For
        // example, if two records share a path, count is 2 and one reference remains after the
        // delete. A count of 1 means the removed record was the last reference.
        int count = BusinessDataServiceHelper.load(ENTITY_ATTACHMENT, FIELD_ID, new QFilter[] { pathFilter }).length;
        // The delete filters by primary key, so only the matched record is removed and other
        // records on the same path stay.
        DeleteServiceHelper.delete(ENTITY_ATTACHMENT,
                new QFilter[] { new QFilter(FIELD_ID, "=", attach.getPkValue()) });
        log.info("附件中心移除附件：" + attach.getString(FIELD_NUMBER) + "，文件引用数：" + count);
        return new AttachIdentify(path, count);
    }

    /**
     * 取附件的真实路径
     *
     * @param numberOrPath 附件编号或文件真实路径
     * @return 已登记时为真实路径，否则为null
     */
    public String getAttachPath(String numberOrPath) {
        DynamicObject attach = findAttach(numberOrPath);
        return attach == null ? null : attach.getString(FIELD_PATH);
    }

    /**
     * 由客户端传来的值取附件编号：去掉前导的/
     *
     * @param numberOrPath 附件编号或路径
     * @return 附件编号
     */
    protected String toNumber(String numberOrPath) {
        String number = numberOrPath;
        // Every leading slash is removed, not just one. For example, "//abc" becomes "abc".
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        return number;
    }

    /**
     * 按编号或真实路径找附件记录；同一路径有多条记录时取其中一条
     */
    private DynamicObject findAttach(String numberOrPath) {
        // A blank value (null, empty or spaces) never reaches the query and gives null.
        if (StringUtils.isBlank(numberOrPath)) {
            return null;
        }
        // Only the number side goes through toNumber; the path side compares the raw value. This
        // lets "/abc" match number "abc" or a stored path "/abc". Only the number and path fields
        // are loaded.
        QFilter filter = new QFilter(FIELD_NUMBER, "=", toNumber(numberOrPath))
                .or(new QFilter(FIELD_PATH, "=", numberOrPath));
        return BusinessDataServiceHelper.loadSingleFromCache(ENTITY_ATTACHMENT, FIELD_NUMBER + "," + FIELD_PATH,
                new QFilter[] { filter });
    }
}
