// Stand-in for the host platform: FIDataCheckUtil, written from its callers.
package kd.bos.ext.fi.util;

public class FIDataCheckUtil {
}
