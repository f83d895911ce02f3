// Stand-in for the host platform: RecycleCache, written from its callers.
package kd.bos.coderule.opplugin.pagecache;

import kd.bos.form.IPageCache;

/** Page cache keys of a form's numbers waiting to be recycled. */
public class RecycleCache {
    private final String className;

    public RecycleCache(IPageCache pageCache, String className) {
        this.className = className;
    }

    public String getPagecacheKeyRecycleNumberForChangeProperty(long billId) {
        return className + "_recyclenumber_changeproperty_" + billId;
    }
}
