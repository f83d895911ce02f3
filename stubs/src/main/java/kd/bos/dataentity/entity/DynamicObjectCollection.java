// Stand-in for the host platform: DynamicObjectCollection, written from its callers.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** An entry collection: a list of DynamicObject rows of one item type, owned by a parent object. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, List<DynamicObject> items) {
        this(type, parent);
        addAll(items);
    }

    /** The item type; a collection made without one takes its first row's type. */
    public DynamicObjectType getDynamicObjectType() {
        if (type == null) {
            type = isEmpty() ? new DynamicObjectType() : get(0).getDynamicObjectType();
        }
        return type;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
        for (DynamicObject o : this) {
            o.setParent(parent);
        }
    }

    /** Adds and returns a new empty row of the item type. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(getDynamicObjectType());
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject o) {
        adopt(o);
        return super.add(o);
    }

    @Override
    public void add(int index, DynamicObject o) {
        adopt(o);
        super.add(index, o);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> c) {
        for (DynamicObject o : c) {
            adopt(o);
        }
        return super.addAll(c);
    }

    private void adopt(DynamicObject o) {
        if (o != null) {
            if (type == null) {
                type = o.getDynamicObjectType();
            }
            if (parent != null) {
                o.setParent(parent);
            }
        }
    }

    /** Loading mode of the host: rows added between the two calls are plain data, not user changes. */
    public void beginInit() {
    }

    public void endInit() {
    }
}
