package kd.fi.gl.formplugin;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Puts rows into the stand-in's store: save("gl_accountbook", "id", 1L, "org", 2L ...). */
public final class Rows {
    private Rows() {
    }

    /** Empties the store and ends the thread's request cache (a new request on new data). */
    public static void reset() {
        DataStore.reset();
        ThreadCache.clear();
    }

    public static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * Makes fields of an entity (or of its entry: "entry.field") base data fields, as its metadata would:
     * refs("gl_initbalance", "currency", "bd_currency", "entryentity.account", "bd_accountview" ...).
     */
    public static void refs(String entity, String... fieldsAndRefEntities) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndRefEntities.length; i += 2) {
            String[] path = fieldsAndRefEntities[i].split("\\.");
            DynamicObject target = path.length == 1 ? obj : obj.getDynamicObjectCollection(path[0]).addNew();
            target.set(path[path.length - 1], BusinessDataServiceHelper.newDynamicObject(fieldsAndRefEntities[i + 1]));
        }
    }

    /** The stored object of an entity by id, to put in a reference field. */
    public static DynamicObject ref(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }
}
