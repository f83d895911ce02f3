// Stand-in for the host platform: TraceIdUtil, written from its callers.
package kd.bos.trace.util;

public class TraceIdUtil {
}
