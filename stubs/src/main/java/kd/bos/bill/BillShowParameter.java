// Stand-in for the host platform: BillShowParameter, written from its callers.
package kd.bos.bill;

public class BillShowParameter {
}
