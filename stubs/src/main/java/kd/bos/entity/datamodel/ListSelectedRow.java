// Stand-in for the host platform: ListSelectedRow, written from its callers.
package kd.bos.entity.datamodel;

import java.io.Serializable;

/** A row of a list: the primary key of its bill (and entry), its number and main organisation. */
public class ListSelectedRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object primaryKeyValue, entryPrimaryKeyValue;
    private long mainOrgId;
    private int rowKey;
    private String number, billNo, billStatus;
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public String getBillStatus() { return billStatus; }
    public void setBillStatus(String billStatus) { this.billStatus = billStatus; }
    public ListSelectedRow() { }
    public ListSelectedRow(Object primaryKeyValue) { this.primaryKeyValue = primaryKeyValue; }
    public Object getPrimaryKeyValue() { return primaryKeyValue; }
    public void setPrimaryKeyValue(Object primaryKeyValue) { this.primaryKeyValue = primaryKeyValue; }
    public Object getEntryPrimaryKeyValue() { return entryPrimaryKeyValue; }
    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) { this.entryPrimaryKeyValue = entryPrimaryKeyValue; }
    public long getMainOrgId() { return mainOrgId; }
    public void setMainOrgId(long mainOrgId) { this.mainOrgId = mainOrgId; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public int getRowKey() { return rowKey; }
    public void setRowKey(int rowKey) { this.rowKey = rowKey; }
    @Override public String toString() { return String.valueOf(primaryKeyValue); }
}
