// Stand-in for the host platform: BillModel, written from its callers.
package kd.bos.mvc.bill;

public class BillModel {
}
