// Stand-in for the host platform: BusinessDataWriter, written from its callers.
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Writes objects into the in-memory store without running an operation. */
public class BusinessDataWriter {
    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        return SaveServiceHelper.save(type, dataEntities);
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        DeleteServiceHelper.delete(type, pks);
    }
}
