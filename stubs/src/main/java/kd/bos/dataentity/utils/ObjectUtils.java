// Stand-in for the host platform: ObjectUtils, written from its callers.
package kd.bos.dataentity.utils;

public class ObjectUtils {
}
