// Stand-in for the host platform: EntityType, written from its callers.
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

/**
 * An entity (or entry) type: its "id" is a long; properties first used take the field kind of their value
 * (text, long, decimal, date, reference, entry ...).
 */
public class EntityType extends DynamicObjectType {
    public EntityType() {
        this("");
    }

    public EntityType(String name) {
        super(name);
        getPrimaryKey();
    }

    @Override
    protected DynamicProperty newSimpleProperty(String name, Class<?> valueClass) {
        DynamicProperty p;
        if (valueClass == Long.class) {
            p = new LongProp(name);
        } else if (valueClass == Integer.class) {
            p = new IntegerProp(name);
        } else if (valueClass == Boolean.class) {
            p = new BooleanProp(name);
        } else if (BigDecimal.class.isAssignableFrom(valueClass) || valueClass == Double.class) {
            p = new DecimalProp(name);
        } else if (Date.class.isAssignableFrom(valueClass)) {
            p = new DateTimeProp(name);
        } else if (valueClass == String.class) {
            p = new TextProp(name);
        } else if (ILocaleString.class.isAssignableFrom(valueClass)) {
            p = new MuliLangTextProp(name);
        } else {
            p = new DynamicSimpleProperty(name, valueClass, null);
        }
        return p;
    }

    /**
     * A property of this entity by name; asking for one by its name is a use of it, so one not yet known is
     * registered (its kind is set by its first value).
     */
    @Override
    public synchronized DynamicProperty getProperty(String name) {
        DynamicProperty p = super.getProperty(name);
        // "x_id" is the id property of a reference x: there is none while x is unknown
        if (p == null && name != null && !name.isEmpty() && name.indexOf('.') < 0
                && !(name.endsWith("_id") && super.getProperty(name.substring(0, name.length() - 3)) == null)) {
            p = newSimpleProperty(name, Object.class);
            p.setAlias(name);
            addProperty(p);
        }
        return p;
    }

    /** A reference first used also gets its id property, name + "_id", reading the referenced object's id. */
    @Override
    public synchronized IDataEntityProperty registerOnFirstUse(String name, Object value) {
        IDataEntityProperty p = super.registerOnFirstUse(name, value);
        if (p instanceof BasedataProp && ((BasedataProp) p).getRefIdProp() == null) {
            String refName = name + "_id";
            IDataEntityProperty old = getProperties().get(refName);
            DynamicSimpleProperty ref = old instanceof DynamicSimpleProperty
                ? (DynamicSimpleProperty) old : addProperty(new LongProp(refName));
            ((BasedataProp) p).setRefIdProp(ref);
        }
        return p;
    }

    @Override
    protected DynamicProperty newComplexProperty(String name, DynamicObjectType complexType) {
        return new BasedataProp(name, complexType);
    }

    @Override
    protected DynamicCollectionProperty newCollectionProperty(String name, DynamicObjectType itemType) {
        return new EntryProp(name, itemType);
    }

    @Override
    protected DynamicObjectType newItemType(String name) {
        return this instanceof EntryType ? new SubEntryType(name) : new EntryType(name);
    }

    /** The fields of this entity (or entry) by name: its properties other than entries. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) || p instanceof MulBasedataProp) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** A property of this entity or of one of its entries. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperties().get(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty e : getProperties()) {
            if (e instanceof EntryProp && ((EntryProp) e).getItemType() instanceof EntityType) {
                p = ((EntityType) ((EntryProp) e).getItemType()).findProperty(name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    void collectEntities(Map<String, EntityType> into) {
        into.put(getName(), this);
        for (IDataEntityProperty e : getProperties()) {
            if (e instanceof EntryProp && ((EntryProp) e).getItemType() instanceof EntityType) {
                ((EntityType) ((EntryProp) e).getItemType()).collectEntities(into);
            }
        }
    }
}
