// Stand-in for the host platform: BusinessDataReader, written from its callers.
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Reads objects from the in-memory store, as BusinessDataServiceHelper does. */
public class BusinessDataReader {
    public static void loadRefence(DynamicObject[] objs, IDataEntityType type) {
        BusinessDataServiceHelper.loadRefence(objs, type);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.loadFromCache(pks, type);
    }
}
