// Stand-in for the host platform: BusinessDataServiceHelper, written from its callers.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;
import kd.bos.standin.Query;

/**
 * Loads whole objects from the in-memory store: copies of the stored objects that meet the filters
 * (an entry condition holds when any entry row meets it). The select list is not needed to narrow them:
 * every property comes along. The "FromCache" forms read the same store.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return DataStore.newObject(entityName);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    /**
     * The selectProperties argument is ignored here, so each loaded object carries every property,
     * unlike the platform, where an object loaded with a select list holds only the listed
     * properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = Query.objects(entityName, filters, orderBy, top);
        DynamicObject[] r = new DynamicObject[found.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = DataStore.copy(found.get(i));
        }
        return r;
    }

    /** The objects of the given ids that the store holds, in the order of the ids. */
    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        return loadFromCache(pkArray, type.getName()).values().toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byId(load(entityName, selectProperties, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byId(load(entityName, null, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return byId(load(entityName, selectProperties, filters, orderBy, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, String entityName) {
        List<DynamicObject> r = new ArrayList<>();
        for (Object pk : pkArray) {
            DynamicObject o = DataStore.get(entityName, pk);
            if (o != null) {
                r.add(DataStore.copy(o));
            }
        }
        return byId(r.toArray(new DynamicObject[0]));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, DynamicObjectType type) {
        return loadFromCache(pkArray, type.getName());
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject o = DataStore.get(entityName, pk);
        return o == null ? null : DataStore.copy(o);
    }

    /**
     * Here too the select list is ignored and the whole object is returned, unlike the platform,
     * which loads only the listed properties.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] r = load(entityName, selectProperties, filters, null, 1);
        return r.length == 0 ? null : r[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    /** Fills in referenced objects: references point at the store's objects of their ids. */
    public static void loadRefence(Object[] objs, IDataEntityType type) {
        for (Object o : objs) {
            if (o instanceof DynamicObject) {
                DataStore.refresh((DynamicObject) o);
            }
        }
    }

    private static Map<Object, DynamicObject> byId(DynamicObject[] objs) {
        Map<Object, DynamicObject> r = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            r.put(o.getPkValue(), o);
        }
        return r;
    }
}
