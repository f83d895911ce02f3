// Stand-in for the host platform (its other module, fi.bd): ContextUtil, written from its callers.
package kd.fi.bd.util;

import kd.bos.context.RequestContext;

public class ContextUtil {
    /** The current user's id. */
    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
