// Stand-in for the host platform: StringUtils, written from its callers.
package kd.bos.orm.util;

public class StringUtils {
}
