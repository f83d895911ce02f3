// Stand-in for the host platform: BillViewPluginProxy, written from its callers.
package kd.bos.bill;

public class BillViewPluginProxy {
}
