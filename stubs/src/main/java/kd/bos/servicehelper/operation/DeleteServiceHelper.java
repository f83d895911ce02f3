// Stand-in for the host platform: DeleteServiceHelper, written from its callers.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;
import kd.bos.standin.Query;

/** Removes objects from the in-memory store; answers how many went. */
public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : Query.objects(entityName, filters, null, -1)) {
            n += DataStore.delete(entityName, o.getPkValue()) ? 1 : 0;
        }
        return n;
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            n += DataStore.delete(type.getName(), pk) ? 1 : 0;
        }
        return n;
    }
}
