// Stand-in for the host platform: CacheKeyUtil, written from its callers.
package kd.bos.dataentity.resource.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {
    /** The current account (data center) id, which cache keys are scoped by. */
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
