/*
 * Thin wrapper over a dynamic object that caches its "id" as a long at construction and forwards
 * typed getters by property key. Setting a reference property also keeps the matching "_id" field
 * in step. The write is skipped when the referenced primary key is unchanged.
 */
package kd.fi.gl.wrap;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynWrapper {
    private final DynamicObject dyn;
    private final long id;

    public DynWrapper(DynamicObject dyn) {
        this.dyn = dyn;
        // The id is read once, so later changes to the object's id are not seen by getId.
        this.id = dyn.getLong("id");
    }

    public long getId() {
        return id;
    }

    public DynamicObject getDyn() {
        return dyn;
    }
    
    public DynamicObjectType getDynamicObjectType() {
    	return getDyn().getDynamicObjectType();
    }
    
    public IDataEntityType getDataEntityType() {
    	return getDyn().getDataEntityType();
    }

    public Object get(String key) {
        return getDyn()
                .get(key);
    }

    public String getString(String key) {
        return getDyn().getString(key);
    }

    public int getInt(String key) {
        return getDyn().getInt(key);
    }

    public long getLong(String key) {
        return getDyn().getLong(key);
    }

    public boolean getBoolean(String key) {
        return getDyn().getBoolean(key);
    }

    public BigDecimal getBigDecimal(String key) {
        return getDyn().getBigDecimal(key);
    }

    public Date getDate(String key) {
        return getDyn().getDate(key);
    }

    public DynWrapper getDynWrapper(String key) {
        DynamicObject dynamicObject = getDynamicObject(key);
        // A null reference gives null rather than a wrapper.
        return dynamicObject == null ? null : new DynWrapper(dynamicObject);
    }

    public DynamicObject getDynamicObject(String key) {
        return getDyn().getDynamicObject(key);
    }
    
    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return getDyn().getDynamicObjectCollection(key);
    }

    public void set(String key, Object value) {
        // References are compared by primary key, so reassigning the same record, even as a
        // different instance, writes nothing. A null current value always leads to the write.
        if (value instanceof DynamicObject) {
            DynamicObject origin = dyn.getDynamicObject(key);
            if (origin != null && Objects.equals(origin.getPkValue(), ((DynamicObject) value).getPkValue())) {
                return;
            }
            setDynamicObject(key, (DynamicObject) value);
        } else {
            getDyn().set(key, value);
        }
    }

    protected void setDynamicObject(String key, DynamicObject value) {
        getDyn().set(key, value);
        // Mirrors the reference's id into key plus "_id", using 0 when the value is null. For
        // example, key "account" also sets "account_id".
        getDyn().set(key + "_id", value == null ? 0L : value.getLong("id"));
    }

}
