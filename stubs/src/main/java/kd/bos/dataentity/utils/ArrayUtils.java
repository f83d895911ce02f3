// Stand-in for the host platform: ArrayUtils, written from its callers.
package kd.bos.dataentity.utils;

public class ArrayUtils {
}
