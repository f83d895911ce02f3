// Stand-in for the host platform: OperationStatus, written from its callers.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW;
    public int getValue() { return ordinal(); }
}
