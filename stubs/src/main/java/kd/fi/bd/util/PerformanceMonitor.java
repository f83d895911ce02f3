// Stand-in for the host platform (its other module, fi.bd): PerformanceMonitor, written from its callers.
package kd.fi.bd.util;

import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Runs a piece of work and logs it (with its context) when it takes longer than the given seconds. */
public class PerformanceMonitor {
    private static final Log LOG = LogFactory.getLog(PerformanceMonitor.class);

    public static Object watch(Supplier<?> work, int seconds, Object context) {
        long start = System.currentTimeMillis();
        Object result = work.get();
        long ms = System.currentTimeMillis() - start;
        if (ms > seconds * 1000L) {
            LOG.info("slow (" + ms + " ms): " + context);
        }
        return result;
    }
}
