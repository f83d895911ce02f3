// Stand-in for the host platform: CollectionUtils, written from its callers.
package kd.bos.util;

public class CollectionUtils {
}
