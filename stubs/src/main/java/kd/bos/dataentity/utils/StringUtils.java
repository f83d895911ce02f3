// Stand-in for the host platform: StringUtils, written from its callers.
package kd.bos.dataentity.utils;

public class StringUtils {
}
