// Stand-in for the host platform: BillOperationStatus, written from its callers.
package kd.bos.bill;

public enum BillOperationStatus { ADDNEW, EDIT, VIEW, SUBMIT, AUDIT }
