// Stand-in for the host platform: DataEntityCacheManager, written from its callers.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The cache of loaded objects of one type; loads read the store directly, so there is nothing to drop. */
public class DataEntityCacheManager {
    public DataEntityCacheManager(DynamicObjectType type) {
    }

    public void removeByDt() {
    }
}
