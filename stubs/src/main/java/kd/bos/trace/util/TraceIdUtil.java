// Stand-in for the host platform: TraceIdUtil, written from its callers.
package kd.bos.trace.util;

import kd.bos.context.RequestContext;

/** The current request's trace id. */
public class TraceIdUtil {
    public static String getCurrentTraceIdString() {
        return RequestContext.getOrCreate().getTraceId();
    }

    public static void setCurrentTraceId(String traceId) {
        RequestContext.getOrCreate().setTraceId(traceId);
    }
}
