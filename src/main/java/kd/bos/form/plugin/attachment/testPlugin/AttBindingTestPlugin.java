/*
 * Handles two toolbar commands on a form. For bindingatt it reads a source key, a target key and a
 * target bill id from the model. It then takes the first attachment of the chosen source (entry
 * attachment field, header attachment field or attachment panel) and attaches it to the att_target
 * bill with that id. Panel records (bos_attachment) and field base data (bd_attachment) are
 * converted into each other where the target needs the other kind. For deleteslash it strips one
 * leading slash from the attachment paths of the header field, the first entry row's field and the
 * current bill's panel, then saves them.
 */
package kd.bos.form.plugin.attachment.testPlugin;

import java.security.SecureRandom;
import java.util.Date;
import java.util.EventObject;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 附件绑定测试插件：把来源附件（附件字段、分录附件字段或附件面板）绑定到目标单据 att_target，
 * 需要时创建对应的新附件数据；另可去掉附件路径开头的斜杠
 */
public class AttBindingTestPlugin extends AbstractFormPlugin implements UploadListener{

    /**
     * 附件面板标识
     * */
    private static final String FATTACHMENT_PANEL = "fattachmentpanel";

    /**
     * bos_attachment 字段
     * */
    private static final String F_FILE_ID = "FFileId";
    private static final String FDESCRIPTION = "fdescription";
    private static final String FATTACHMENTSIZE = "FATTACHMENTSIZE";
    private static final String FCREATEMEN = "FCREATEMEN";

    /**
     * Registers the toolbar tbmain so that its item clicks reach itemClick below.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[] { "tbmain" });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("bindingatt".equals(itemKey)) {
            // All three values come from fields on the current form. targetbillpk must hold a
            // decimal long, because it is parsed with Long.parseLong further down and a
            // non-numeric value throws NumberFormatException.
            String sourceKey = (String) this.getModel().getValue("sourcekey");
            String targetKey = (String) this.getModel().getValue("targetkey");
            String targetBillPk = (String) this.getModel().getValue("targetbillpk");
            // Records the kind of source. Panel records live in bos_attachment, while field values
            // point to bd_attachment base data, and the target branches below convert based on
            // this flag.
            boolean fromAttachmentPanel = false;
            DynamicObject sourceAtt = null;
            // 分录或附件字段还没有行时取不到源附件，按 sourceAtt is null 提示
            if ("attachmentfieldentry".equals(sourceKey)) {
                // Only the first entry row and its first attachment are used. With no rows, the
                // empty row collection is reused as the attachment list, so the isEmpty check
                // below yields null.
                DynamicObjectCollection entryRows = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
                DynamicObjectCollection entryAtts = entryRows.isEmpty() ? entryRows : this.getModel().getEntryRowEntity
                        ("entryentity", 0).getDynamicObjectCollection(sourceKey);
                sourceAtt = entryAtts.isEmpty() ? null : entryAtts.get(0).getDynamicObject("fbasedataid");
            } else if ("attachmentfield".equals(sourceKey)) {
                DynamicObjectCollection fieldAtts = this.getModel().getDataEntity().getDynamicObjectCollection(sourceKey);
                sourceAtt = fieldAtts.isEmpty() ? null : fieldAtts.get(0).getDynamicObject("fbasedataid");
            } else if ("attachmentpanel".equals(sourceKey)) {
                // Panel attachments are matched by the current bill's entity name, its primary key
                // as text and the panel key. In this branch the panel key equals sourceKey
                // (attachmentpanel).
                QFilter qFilter = new QFilter("fbilltype", "=", this.getModel().getDataEntityType().getName())
                        .and(new QFilter("finterid", "=", this.getModel().getDataEntity().getPkValue().toString()))
                        .and(new QFilter(FATTACHMENT_PANEL, "=", sourceKey));
                sourceAtt = BusinessDataServiceHelper.loadSingleFromCache(
                        "bos_attachment", new QFilter[]{qFilter});
                fromAttachmentPanel = true;
            }

            // Any sourceKey other than the three handled above also ends here, because sourceAtt
            // stays null.
            if (sourceAtt == null) {
                this.getView().showErrorNotification("sourceAtt is null");
                return;
            }

            boolean toAttachmentPanel = false;
            // The whole target bill is loaded so that new attachment rows can be appended and
            // saved in one call at the end.
            DynamicObject targetAtt = BusinessDataServiceHelper.loadSingle(Long.parseLong(targetBillPk), "att_target");
            // Field targets store a reference to a bd_attachment record in fbasedataid_id. A panel
            // source is first copied into new base data by createAttFieldBaseData, while a field
            // source is referenced directly.
            if ("attachmentfieldentry".equals(targetKey)) {
                if(fromAttachmentPanel){
                    sourceAtt = createAttFieldBaseData(sourceAtt);
                }
                // Adds a new entry row and, inside it, a new attachment item. Earlier rows stay
                // untouched, so repeated clicks keep adding rows.
                targetAtt.getDynamicObjectCollection(
                        "entryentity").addNew().getDynamicObjectCollection(
                        targetKey).addNew().set("fbasedataid_id", sourceAtt.getPkValue());
            } else if ("attachmentfield".equals(targetKey)) {
                if(fromAttachmentPanel){
                    sourceAtt = createAttFieldBaseData(sourceAtt);
                }
                targetAtt.getDynamicObjectCollection(targetKey).addNew().set("fbasedataid_id", sourceAtt.getPkValue());
            } else if ("attachmentpanel".equals(targetKey)) {
                // A panel target is a new bos_attachment row keyed to the target bill, created and
                // saved by createAttPanelObj; targetAtt itself is not changed.
                if (!fromAttachmentPanel) {
                    // The full bd_attachment record is reloaded by id to read the localized name,
                    // size, description and url. These map onto the panel record's name, size,
                    // description and file id.
                    sourceAtt = BusinessDataServiceHelper.loadSingle(sourceAtt.getPkValue(), "bd_attachment");
                    createAttPanelObj(sourceAtt.getLocaleString("name").getLocaleValue(), sourceAtt.getLong("size"),
                            sourceAtt.getString("description"), targetBillPk, sourceAtt.getString("url"));
                }else {
                    // Panel sources already carry the panel column names, so they are copied
                    // across as they are.
                    createAttPanelObj(sourceAtt.getString("fattachmentname"), sourceAtt.getLong("fattachmentsize"),
                            sourceAtt.getString("fdescription"), targetBillPk, sourceAtt.getString("ffileid"));
                }
                toAttachmentPanel = true;
            }

            // The save is skipped for panel targets because nothing was added to targetAtt. For an
            // unmatched targetKey the bill is saved unchanged and success is still shown.
            if (!toAttachmentPanel){
                SaveServiceHelper.save(new DynamicObject[]{targetAtt});
            }
            this.getView().showSuccessNotification("success");
        }
        // Each strip below removes at most one slash, so //a/b becomes /a/b. A null value becomes
        // the text null through the string concatenation; it does not start with a slash, so it is
        // left as is.
        if ("deleteslash".equals(itemKey)) {
            DynamicObjectCollection headAttFieldCollection = this.getModel().getDataEntity()
                    .getDynamicObjectCollection("my_head_attfield");
            // The array is filled one to one with the referenced attachment records, so all of
            // them are saved in a single call, whether changed or not.
            DynamicObject[] headAttFieldArr = new DynamicObject[headAttFieldCollection.size()];
            for(int i = 0; i < headAttFieldCollection.size(); i++){
                DynamicObject headAttField = headAttFieldCollection.get(i).getDynamicObject("fbasedataid");
                if ((headAttField.get("url") + "").startsWith("/")) {
                    headAttField.set("url", (headAttField.get("url") + "").substring(1));
                }
                headAttFieldArr[i] = headAttField;
            }
            SaveServiceHelper.save(headAttFieldArr);

            // 还没有分录行时没有分录附件要处理
            DynamicObjectCollection entryRows = this.getModel().getDataEntity().getDynamicObjectCollection("my_entryentity");
            // Only the first row of my_entryentity is processed. With no rows, the empty row
            // collection is used as the list, which gives a zero-length array and a save of
            // nothing.
            DynamicObjectCollection entryAttFieldCollection = entryRows.isEmpty() ? entryRows : this.getModel().getEntryRowEntity("my_entryentity", 0)
                    .getDynamicObjectCollection("my_attfield_entry");
            DynamicObject[] entryAttFieldArr = new DynamicObject[entryAttFieldCollection.size()];
            for(int i = 0; i < entryAttFieldCollection.size(); i++){
                DynamicObject entryAttField = entryAttFieldCollection.get(i).getDynamicObject("fbasedataid");
                if ((entryAttField.get("url") + "").startsWith("/")) {
                    entryAttField.set("url", (entryAttField.get("url") + "").substring(1));
                }
                entryAttFieldArr[i] = entryAttField;
            }
            SaveServiceHelper.save(entryAttFieldArr);

            // Loads only the ffileid column of this bill's panel attachments under the panel key
            // attachmentpanel, which is all the loop reads and updates.
            QFilter qFilter = new QFilter("fbilltype", "=", this.getModel().getDataEntityType().getName())
                    .and(new QFilter("finterid", "=", this.getModel().getDataEntity().getPkValue().toString()))
                    .and(new QFilter(FATTACHMENT_PANEL, "=", "attachmentpanel"));
            DynamicObject[] attachmentPanel = BusinessDataServiceHelper.load("bos_attachment",
                    "ffileid",new QFilter[]{qFilter});
            for (int i = 0; i < attachmentPanel.length; i ++) {
                if ((attachmentPanel[i].get("ffileid") + "").startsWith("/")) {
                    attachmentPanel[i].set("ffileid", (attachmentPanel[i].get("ffileid") + "").substring(1));
                }
            }
            SaveServiceHelper.save(attachmentPanel);
        }
    }

    /**
     * Builds and saves one bos_attachment panel record bound to the att_target bill whose id is
     * targetBillPk, with path stored as the file id.
     */
    private void createAttPanelObj(String fileName, long size, String des, String targetBillPk, String path) {
        DynamicObjectType entityType = (DynamicObjectType) ORM.create().getDataEntityType("bos_attachment");
        // The row id and its FNUMBER come from two separate id sequences.
        long id = DB.genLongId("bos_attachment");
        long number = DB.genLongId("bos_attachment_uid");
        DynamicObject dynamicObject = new DynamicObject(entityType, null);
        dynamicObject.set("id", id);
        dynamicObject.set("FNUMBER", number);
        dynamicObject.set("FBillType", "att_target");
        dynamicObject.set("FInterID", targetBillPk);
        Date today = new Date();
        dynamicObject.set("FModifyTime", today);
        dynamicObject.set("fcreatetime", today);
        dynamicObject.set("FaliasFileName", fileName);
        dynamicObject.set("FAttachmentName", fileName);
        // The extension is everything after the last dot, so report.final.pdf gives pdf. With no
        // dot, lastIndexOf returns -1 and substring(0) keeps the whole name (readme stays readme).
        // A null name gives an empty extension.
        dynamicObject.set("FExtName", fileName != null
                ? fileName.substring(fileName.lastIndexOf('.') + 1) : "");
        dynamicObject.set(FATTACHMENTSIZE, size);
        dynamicObject.set(FCREATEMEN, RequestContext.get().getUserId());

        dynamicObject.set(FATTACHMENT_PANEL, "attachmentpanel");
        dynamicObject.set(FDESCRIPTION, des);
        dynamicObject.set(F_FILE_ID, path);

        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Copies a panel record's name, size, file id, extension and description into a new
     * bd_attachment record, saves it and returns the saved copy. The caller stores that copy's
     * primary key in fbasedataid_id.
     */
    private static DynamicObject createAttFieldBaseData(DynamicObject sourceAtt) {
        long id = ORM.create().genLongId("bd_attachment");
        Date now = new Date();
        DynamicObject attObj = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        attObj.set("name", sourceAtt.get("fattachmentname"));
        attObj.set("size", sourceAtt.get("fattachmentsize"));
        attObj.set("url", sourceAtt.get("ffileid"));
        attObj.set("type", sourceAtt.get("fextname"));
        attObj.set("description", sourceAtt.get(FDESCRIPTION));
        attObj.set("tempfile", "1");
        attObj.set("pageid", "");
        // number is a random UUID. uid is rc-upload-, then the current millisecond time, a dash
        // and a random value from 0 to 99, for example rc-upload-<millis>-42.
        attObj.set("number", UUID.randomUUID().toString());
        attObj.set("status", "B");
        // Times here are stored as epoch milliseconds, whereas createAttPanelObj stores Date
        // objects.
        attObj.set("createtime", now.getTime());
        attObj.set("modifytime", now.getTime());
        attObj.set("creator", RequestContext.get().getUserId());
        attObj.set("id", id);
        attObj.set("uid", "rc-upload-" + System.currentTimeMillis() + "-" + new SecureRandom().nextInt(100));
        return SaveServiceHelper.save(new DynamicObject[]{attObj})[0];
    }
}
