// Stand-in for the host platform: BillView, written from its callers.
package kd.bos.mvc.bill;

public class BillView {
}
