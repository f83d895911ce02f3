// Stand-in for the host platform: JSONUtils, written from its callers.
package kd.bos.util;

public class JSONUtils {
}
