// Stand-in for the host platform: CloneUtils, written from its callers.
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Copies a DynamicObject with its entry rows (referenced objects stay shared); optionally without the properties
 * kept out of the database and with the ids (of the object and its rows) cleared.
 */
public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object dataEntity) {
        return dataEntity instanceof DynamicObject
            ? clone(((DynamicObject) dataEntity).getDynamicObjectType(), dataEntity) : dataEntity;
    }

    /** A copy of the object as an object of the given type. */
    public Object clone(IDataEntityType type, Object dataEntity) {
        DynamicObject src = (DynamicObject) dataEntity;
        DynamicObjectType srcType = src.getDynamicObjectType();
        DynamicObject copy = new DynamicObject((DynamicObjectType) type);
        for (Map.Entry<String, Object> e : src.dataMap().entrySet()) {
            IDataEntityProperty p = srcType.getProperties().get(e.getKey());
            if (onlyDbProperty && p instanceof DynamicProperty && ((DynamicProperty) p).isDbIgnore()) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add((DynamicObject) clone(rows.getDynamicObjectType(), row));
                }
            } else {
                copy.set(e.getKey(), v);
            }
        }
        if (clearPrimaryKeyValue) {
            String pk = copy.getDynamicObjectType().getPrimaryKeyName();
            copy.dataMap().remove(pk);
        }
        return copy;
    }
}
