// Stand-in for the host platform: DataEntityPropertyCollection, written from its callers.
package kd.bos.dataentity.metadata.clr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The properties of a type in registration order (an ordinal is the index), found by name. Types are shared
 * between threads and grow by first use, so the list is copied on write.
 */
public class DataEntityPropertyCollection extends CopyOnWriteArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;
    private transient Map<String, IDataEntityProperty> byName;

    public IDataEntityProperty get(String name) {
        if (byName == null) {
            byName = new ConcurrentHashMap<>();
        }
        IDataEntityProperty p = byName.get(name);
        if (p != null && name.equals(p.getName())) {
            return p;
        }
        for (IDataEntityProperty q : this) {
            if (name.equals(q.getName())) {
                byName.put(name, q);
                return q;
            }
        }
        return null;
    }

    /** Replaces a property (a re-registration); the replaced one is no longer found by name. */
    @Override
    public IDataEntityProperty set(int index, IDataEntityProperty property) {
        IDataEntityProperty old = super.set(index, property);
        if (byName != null && old != null) {
            byName.remove(old.getName());
        }
        return old;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
