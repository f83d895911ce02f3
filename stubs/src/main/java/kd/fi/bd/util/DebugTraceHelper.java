// Stand-in for the host platform (its other module, fi.bd): DebugTraceHelper, written from its callers.
package kd.fi.bd.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Debug output: values as text, and log lines written only while debug tracing is on. */
public class DebugTraceHelper {
    private static final Log LOG = LogFactory.getLog(DebugTraceHelper.class);

    public static String toString(Object value) {
        return String.valueOf(value);
    }

    public static void logInfo(String format, Object... args) {
        if (DebugTrace.enable()) {
            LOG.info(format, args);
        }
    }
}
