// 平台替身：单据的主实体类型：单据编号字段。
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private String billNo;

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
