// Stand-in for the host platform: DataManagerUtils, written from its callers.
package kd.bos.orm.datamanager;

public class DataManagerUtils {
}
