// Stand-in for the host platform: BillViewPluginProxy, written from its callers.
package kd.bos.bill;

import kd.bos.form.plugin.FormViewPluginProxy;

public class BillViewPluginProxy extends FormViewPluginProxy {
}
