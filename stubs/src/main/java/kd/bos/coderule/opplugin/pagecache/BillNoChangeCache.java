// Stand-in for the host platform: BillNoChangeCache, written from its callers.
package kd.bos.coderule.opplugin.pagecache;

import kd.bos.dataentity.OperateOption;

/** Whether a bill's number was changed by hand in its form (the option's "billnochange_<pk>" variable). */
public class BillNoChangeCache {
    public BillNoChangeCache(String name) {
        // one cache for every code rule plug-in
    }

    public boolean isChange(OperateOption option, Object pk) {
        return option != null && option.containsVariable("billnochange_" + pk);
    }
}
