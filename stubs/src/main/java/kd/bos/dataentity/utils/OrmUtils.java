// Stand-in for the host platform: OrmUtils, written from its callers.
package kd.bos.dataentity.utils;

public class OrmUtils {
}
