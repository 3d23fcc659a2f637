/*
 * Holds one attachment field's context: the form, the field key, the control type, the bill key
 * and number, and whether the client is web. Plain accessors with no checks; web starts true, so
 * the client counts as web unless a caller sets it false.
 */
package kd.bos.mservice.attachment;

import java.io.Serializable;

/**
 * 附件字段模型：由附件字段所在页面填写，用于把字段的附件值打包成 AttachmentInfo。
 */
public class AttachmentModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 表单标识
     */
    private String name;

    /**
     * 附件字段标识
     */
    private String key;

    /**
     * 附件所在控件类型
     */
    private FieldType fieldType;

    /**
     * 单据主键
     */
    private String billPkId;

    /**
     * 单据编号
     */
    private String billno;

    /**
     * 是否为web端，否则为移动端
     */
    private boolean web = true;

    /**
     * Returns the form key, which is kept under the name "name".
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    public String getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    /**
     * True unless set otherwise; false means the mobile client.
     */
    public boolean isWeb() {
        return web;
    }

    public void setWeb(boolean web) {
        this.web = web;
    }
}
