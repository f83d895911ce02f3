// Stand-in for the host platform: DataEntityCacheManager, written from its callers.
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {
}
