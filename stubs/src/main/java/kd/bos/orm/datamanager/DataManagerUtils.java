// Stand-in for the host platform: DataManagerUtils, written from its callers.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.DataStore;

public class DataManagerUtils {
    /** A data manager writing into the in-memory store. */
    public static IDataManager getDataManager(DynamicObjectType type) {
        // The type is ignored, so any object goes to the same store, unlike the platform, whose
        // manager works on that type's tables.
        return new IDataManager() {
            @Override
            public Object save(Object dataEntities) {
                Object[] in = dataEntities instanceof Object[] ? (Object[]) dataEntities : new Object[] {dataEntities};
                DynamicObject[] objs = new DynamicObject[in.length];
                for (int i = 0; i < in.length; i++) {
                    objs[i] = (DynamicObject) in[i];
                }
                return DataStore.save(objs);
            }

            @Override
            public void commitSnapData(Object[] dataEntities) {
                for (Object o : dataEntities) {
                    DataStore.markSaved((DynamicObject) o);
                }
            }
        };
    }
}
