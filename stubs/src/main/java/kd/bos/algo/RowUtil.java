// Stand-in for the host platform: RowUtil, written from its callers.
package kd.bos.algo;

public class RowUtil {
}
