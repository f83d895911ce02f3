// Stand-in for the host platform: CollectionUtils, written from its callers.
package kd.bos.orm.util;

public class CollectionUtils {
}
