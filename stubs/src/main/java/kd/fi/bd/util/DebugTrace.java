// Stand-in for the host platform (its other module, fi.bd): DebugTrace, written from its callers.
package kd.fi.bd.util;

/** Whether debug tracing is on: the system property fi.bd.debugtrace. */
public class DebugTrace {
    public static boolean enable() {
        return Boolean.getBoolean("fi.bd.debugtrace");
    }
}
