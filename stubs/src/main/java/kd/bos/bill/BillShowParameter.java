// Stand-in for the host platform: BillShowParameter, written from its callers.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private int billStatusValue;
    private boolean hasRight;
    public Object getPkId() { return pkId; }
    public void setPkId(Object pkId) { this.pkId = pkId; }
    public void setBillStatusValue(int billStatusValue) { this.billStatusValue = billStatusValue; }
    private BillOperationStatus billStatus;
    public void setBillStatus(BillOperationStatus billStatus) { this.billStatus = billStatus; }
    public BillOperationStatus getBillStatus() { return billStatus; }
    public void setHasRight(boolean hasRight) { this.hasRight = hasRight; }
}
