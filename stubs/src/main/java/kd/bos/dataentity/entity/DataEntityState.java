// Stand-in for the host platform: DataEntityState, written from its callers.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Data-change flags of one DynamicObject: the properties set since it was loaded or last cleared. */
public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObject owner;
    private final Set<String> bizChanged = new LinkedHashSet<>();
    private boolean fromDatabase;

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    void changed(String name) {
        bizChanged.add(name);
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    /** Marks the object as loaded (true) or new (false); loading clears the change flags. */
    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
        if (fromDatabase) {
            bizChanged.clear();
        }
    }

    public boolean isBizChanged() {
        return !bizChanged.isEmpty();
    }

    public void setBizChanged(boolean changed) {
        if (changed) {
            for (IDataEntityProperty p : owner.getDynamicObjectType().getProperties()) {
                bizChanged.add(p.getName());
            }
        } else {
            bizChanged.clear();
        }
    }

    public void setBizChanged(int ordinal, boolean changed) {
        List<IDataEntityProperty> props = owner.getDynamicObjectType().getProperties();
        if (ordinal < 0 || ordinal >= props.size()) {
            return;
        }
        String name = props.get(ordinal).getName();
        if (changed) {
            bizChanged.add(name);
        } else {
            bizChanged.remove(name);
        }
    }

    public Iterable<IDataEntityProperty> getBizChangedProperties() {
        List<IDataEntityProperty> list = new ArrayList<>();
        for (String name : bizChanged) {
            IDataEntityProperty p = owner.getDynamicObjectType().getProperties().get(name);
            if (p != null) {
                list.add(p);
            }
        }
        return list;
    }

    /** Entries are held whole in memory, so every entry collection starts at row 0. */
    public int getEntryStartRowIndex(String entryKey) {
        return 0;
    }
}
