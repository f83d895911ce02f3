// Stand-in for the host platform: reads dotted property paths off stored objects.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Resolves a path such as "org.id", "entryentity.account.number" or "account" (an entry field named
 * without its entry) against an object. Entries named in {@code bound} are read from that one entry row;
 * other entry collections give one value per row. A reference is read from the store's copy when there
 * is one; where a reference holds a plain id, "x.id" is that id, and "x.name" is read from the one stored
 * object of that id (none when several entities hold it).
 */
public final class Paths {
    private Paths() {
    }

    public static List<Object> values(DynamicObject root, String path, Map<String, DynamicObject> bound) {
        if (root == null || path == null) {
            return Collections.singletonList(null);
        }
        path = path.trim();
        if (root.containsProperty(path)) {
            Object v = root.get(path);
            if (v instanceof DynamicObjectCollection) {
                // an entry named as a field stands for the ids of its rows (the bound row's when bound)
                List<Object> ids = new ArrayList<>();
                DynamicObject row = bound == null ? null : bound.get(path);
                for (DynamicObject r : row != null ? Collections.singletonList(row) : (DynamicObjectCollection) v) {
                    ids.add(r == null ? null : r.getPkValue());
                }
                return ids.isEmpty() ? Collections.singletonList(null) : ids;
            }
            return Collections.singletonList(v);
        }
        String[] segs = path.split("\\.");
        List<Object> cur = new ArrayList<>();
        int i = 0;
        if (bound != null) {
            String prefix = "";
            for (int k = 0; k < segs.length - 1; k++) {
                prefix = k == 0 ? segs[0] : prefix + "." + segs[k];
                if (bound.containsKey(prefix)) {
                    cur = new ArrayList<>(Collections.singletonList(bound.get(prefix)));
                    i = k + 1;
                }
            }
        }
        if (cur.isEmpty()) {
            if (!has(root, segs[0]) && !"id".equals(segs[0]) && !segs[0].equals(root.getDataEntityType().getName())) {
                String entry = entryOwning(root, segs[0], bound);
                if (entry != null) {
                    if (bound != null && bound.containsKey(entry)) {
                        cur.add(bound.get(entry));
                    } else {
                        cur.addAll((DynamicObjectCollection) root.get(entry));
                    }
                }
            }
            if (cur.isEmpty()) {
                cur.add(root);
                if (segs.length > 1 && segs[0].equals(root.getDataEntityType().getName()) && !has(root, segs[0])) {
                    i = 1;
                }
            }
        }
        for (; i < segs.length; i++) {
            boolean last = i == segs.length - 1;
            List<Object> next = new ArrayList<>();
            for (Object o : cur) {
                if (o instanceof DynamicObject) {
                    DynamicObject d = (DynamicObject) o;
                    Object v = read(d, segs[i]);
                    if (v instanceof DynamicObjectCollection && !last) {
                        next.addAll((DynamicObjectCollection) v);
                    } else if (v instanceof DynamicObject && !last) {
                        next.add(DataStore.fresh((DynamicObject) v));
                    } else {
                        next.add(v);
                    }
                } else if (o != null && "id".equals(segs[i])) {
                    next.add(o);
                } else {
                    DynamicObject ref = o == null || o instanceof String && !((String) o).matches("\\d+") ? null : DataStore.holding(o);
                    next.add(ref == null ? null : read(ref, segs[i]));
                }
            }
            cur = next;
        }
        return cur.isEmpty() ? Collections.singletonList(null) : cur;
    }

    /** The first value of a path. */
    public static Object value(DynamicObject root, String path, Map<String, DynamicObject> bound) {
        return values(root, path, bound).get(0);
    }

    private static Object read(DynamicObject d, String name) {
        String p = prop(d, name);
        if (p != null) {
            return d.get(p);
        }
        if ("id".equals(name) || "masterid".equals(name)) {
            return d.getPkValue();
        }
        return null;
    }

    static boolean has(DynamicObject d, String name) {
        return prop(d, name) != null;
    }

    /** The object's property of that name, matched regardless of case as the database does; null if none. */
    static String prop(DynamicObject d, String name) {
        if (d.containsProperty(name)) {
            return name;
        }
        for (IDataEntityProperty p : d.getDataEntityType().getProperties()) {
            if (p.getName().equalsIgnoreCase(name) && d.containsProperty(p.getName())) {
                return p.getName();
            }
        }
        return null;
    }

    /** The entry collection (one level, or one level below a bound entry) whose rows hold the property. */
    static String entryOwning(DynamicObject root, String name, Map<String, DynamicObject> bound) {
        for (String entry : entryNames(root)) {
            for (DynamicObject row : (DynamicObjectCollection) root.get(entry)) {
                if (row != null && has(row, name)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /** The names of the entry collections an object holds. */
    public static List<String> entryNames(DynamicObject d) {
        List<String> r = new ArrayList<>();
        for (IDataEntityProperty p : d.getDataEntityType().getProperties()) {
            if (d.containsProperty(p.getName()) && d.get(p.getName()) instanceof DynamicObjectCollection) {
                r.add(p.getName());
            }
        }
        return r;
    }
}
