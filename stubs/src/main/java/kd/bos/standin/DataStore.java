// Stand-in for the host platform: the in-memory store behind the data-access helpers.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * One table of DynamicObjects per entity name ("gl_voucher" ...), keyed by id. Saving stores a copy
 * and gives the object, and its entry rows, new ids from a counter where they have none; loading hands
 * out copies. Tests put rows in with {@link #save} (or SaveServiceHelper.save) and clear all with
 * {@link #reset}.
 */
public final class DataStore {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();
    /** Ids start above the int range, as the host's long ids do (JSON readers keep them as Long). */
    private static final long FIRST_ID = 3000000000L;
    private static final AtomicLong IDS = new AtomicLong(FIRST_ID);

    private DataStore() {
    }

    /** Empties every table and the host's caches, forgets the entity types and restarts the id counter. */
    public static void reset() {
        TABLES.clear();
        EntityMetadataCache.clear();
        kd.bos.cache.CacheFactory.getCommonCacheFactory().clear();
        IDS.set(FIRST_ID);
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** The type of an entity, one per name. */
    public static DynamicObjectType type(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(type(entity));
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Ids compare as numbers: 5, 5L and "5" are one key. */
    public static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number && !(id instanceof BigDecimal && ((BigDecimal) id).scale() > 0)) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) id);
        }
        return id;
    }

    static boolean noId(Object pk) {
        return Values.isEmpty(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
    }

    /** Gives ids where missing, then stores copies of the objects under their entity names. */
    public static DynamicObject[] save(DynamicObject... objs) {
        for (DynamicObject o : objs) {
            if (o == null) {
                continue;
            }
            boolean inserted = !o.getDataEntityState().getFromDatabase();
            assignIds(o);
            markSaved(o);
            String entity = o.getDataEntityType().getName();
            if (entity == null) {
                throw new IllegalArgumentException("cannot save an object whose type has no entity name: " + o);
            }
            Map<Object, DynamicObject> t = table(entity);
            synchronized (t) {
                DynamicObject stored = copy(o);
                DynamicObject old = t.get(key(o.getPkValue()));
                if (inserted && old != null) {
                    // a new object's save inserts its own rows: entry rows already stored under its id stay
                    for (String entry : Paths.entryNames(old)) {
                        DynamicObjectCollection rows = stored.getDynamicObjectCollection(entry);
                        if (rows.isEmpty()) {
                            rows.addAll((DynamicObjectCollection) old.get(entry));
                        }
                    }
                }
                t.put(key(o.getPkValue()), stored);
            }
        }
        return objs;
    }

    /** Gives the object and its entry rows new ids where they have none, and entry rows their seq (1, 2 ...). */
    public static void assignIds(DynamicObject o) {
        if (noId(o.getPkValue())) {
            o.set(o.getDataEntityType().getPrimaryKeyName(), newId());
        }
        for (String entry : Paths.entryNames(o)) {
            int seq = 0;
            for (DynamicObject row : (DynamicObjectCollection) o.get(entry)) {
                seq++;
                if (row != null) {
                    assignIds(row);
                    if (!row.containsProperty("seq") || row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                }
            }
        }
    }

    /** Marks the object and its entry rows as read from the database, clearing their change flags. */
    public static void markSaved(DynamicObject o) {
        o.getDataEntityState().setFromDatabase(true);
        for (String entry : Paths.entryNames(o)) {
            for (DynamicObject row : (DynamicObjectCollection) o.get(entry)) {
                if (row != null) {
                    markSaved(row);
                }
            }
        }
    }

    /** The stored object itself (not a copy), or null. */
    public static DynamicObject get(String entity, Object id) {
        Map<Object, DynamicObject> t = TABLES.get(entity);
        if (t == null || id == null) {
            return null;
        }
        synchronized (t) {
            return t.get(key(id));
        }
    }

    /** The stored objects themselves, in the order they were first saved. */
    public static List<DynamicObject> all(String entity) {
        Map<Object, DynamicObject> t = TABLES.get(entity);
        if (t == null) {
            return new ArrayList<>();
        }
        synchronized (t) {
            return new ArrayList<>(t.values());
        }
    }

    public static boolean delete(String entity, Object id) {
        Map<Object, DynamicObject> t = TABLES.get(entity);
        if (t == null) {
            return false;
        }
        synchronized (t) {
            return t.remove(key(id)) != null;
        }
    }

    /** The one stored object, of any entity, with this id; null when none or several hold it. */
    public static DynamicObject holding(Object id) {
        DynamicObject found = null;
        for (String entity : TABLES.keySet()) {
            DynamicObject o = get(entity, id);
            if (o != null) {
                if (found != null) {
                    return null;
                }
                found = o;
            }
        }
        return found;
    }

    /** Points the object's references (in entry rows too) at the store's objects of the same ids. */
    public static void refresh(DynamicObject o) {
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            Object v = o.containsProperty(p.getName()) ? o.get(p.getName()) : null;
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row != null) {
                        refresh(row);
                    }
                }
            } else if (v instanceof DynamicObject && fresh((DynamicObject) v) != v) {
                o.set(p.getName(), fresh((DynamicObject) v));
                o.getDataEntityState().setBizChanged(p.getOrdinal(), false);
            }
        }
    }

    /** The store's object for a reference, or the reference itself when the store has none. */
    public static DynamicObject fresh(DynamicObject ref) {
        Object pk = ref.getPkValue();
        if (noId(pk)) {
            return ref;
        }
        DynamicObject stored = get(ref.getDataEntityType().getName(), pk);
        return stored == null ? ref : stored;
    }

    /** A copy of the object with its own values and entry rows; references point at the store's objects. */
    public static DynamicObject copy(DynamicObject o) {
        DynamicObject c = new DynamicObject(o.getDataEntityType());
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (!o.containsProperty(name)) {
                continue;
            }
            Object v = o.get(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection to = c.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    to.add(row == null ? null : copy(row));
                }
            } else {
                c.set(name, v instanceof DynamicObject ? fresh((DynamicObject) v) : v);
            }
        }
        c.getDataEntityState().setFromDatabase(true);
        return c;
    }
}
