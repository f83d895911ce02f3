// Stand-in for the host platform: AbstractBillPlugIn, written from its callers.
package kd.bos.bill;

public class AbstractBillPlugIn {
}
