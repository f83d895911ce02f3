// Stand-in for the host platform: StringUtils, written from its callers.
package kd.bos.ext.fi.util;

public class StringUtils {
}
