// Stand-in for the host platform: AbstractBillWebApiPlugin, written from its callers.
package kd.bos.bill;

public class AbstractBillWebApiPlugin {
}
