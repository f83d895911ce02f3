// Stand-in for the host platform: DynamicObjectType, written from its callers.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The type of a DynamicObject: a name and the properties registered on it, explicitly or by first use (a value
 * set on an object of the type registers a property of that name).
 */
public class DynamicObjectType implements IDataEntityType, Cloneable, Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String alias = "";
    private LocaleString displayName;
    private String dbRouteKey;
    private DynamicObjectType parent;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
        this("");
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDBRouteKey() {
        return dbRouteKey != null || parent == null ? dbRouteKey : parent.getDBRouteKey();
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public String getPrimaryKeyName() {
        return "id";
    }

    /** The primary key property ("id"), registered as a long when first asked for. */
    @Override
    public synchronized ISimpleProperty getPrimaryKey() {
        IDataEntityProperty p = properties.get(getPrimaryKeyName());
        if (p instanceof ISimpleProperty) {
            return (ISimpleProperty) p;
        }
        DynamicProperty pk = newSimpleProperty(getPrimaryKeyName(), Long.class);
        pk.setAlias(getPrimaryKeyName());
        return (ISimpleProperty) addProperty(pk);
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    @Override
    public Object createInstance() {
        return new DynamicObject(this);
    }

    /** Adds the property (a property of the same name is replaced in place) and returns it. */
    public synchronized <T extends DynamicProperty> T addProperty(T property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            property.setOrdinal(old.getOrdinal());
            properties.set(old.getOrdinal(), property);
        } else {
            property.setOrdinal(properties.size());
            properties.add(property);
        }
        property.setParent(this);
        return property;
    }

    public <T extends DynamicSimpleProperty> T registerSimpleProperty(T property) {
        return addProperty(property);
    }

    public <T extends DynamicComplexProperty> T registerComplexProperty(T property) {
        return addProperty(property);
    }

    public DynamicSimpleProperty registerProperty(String name, Class<?> propertyType, Object defaultValue,
        boolean readOnly) {
        return addProperty(new DynamicSimpleProperty(name, propertyType, defaultValue));
    }

    /**
     * Registers the property a first set of this value makes: simple, reference or entry collection (a property
     * first set to null is typed by its first value).
     */
    public synchronized IDataEntityProperty registerOnFirstUse(String name, Object value) {
        DynamicProperty p = (DynamicProperty) properties.get(name);
        boolean untyped = p != null && p.getPropertyType() == Object.class
            && p.getClass() == DynamicSimpleProperty.class;
        // a reference object given to a field first seen with a plain value (its id) makes it the reference field it is
        boolean refOverId = value instanceof DynamicObject && p instanceof DynamicSimpleProperty;
        if (p != null && (value == null || !untyped) && !refOverId) {
            return p;
        }
        DynamicProperty np;
        if (value instanceof DynamicObjectCollection) {
            np = newCollectionProperty(name, ((DynamicObjectCollection) value).getDynamicObjectType());
        } else if (value instanceof DynamicObject) {
            np = newComplexProperty(name, ((DynamicObject) value).getDynamicObjectType());
        } else {
            np = newSimpleProperty(name, value == null ? Object.class : value.getClass());
        }
        np.setAlias(name);
        return addProperty(np);
    }

    /** The entry collection property of this name, registered with a new item type when missing. */
    public synchronized DynamicCollectionProperty registerCollection(String name) {
        IDataEntityProperty p = properties.get(name);
        if (p instanceof DynamicCollectionProperty) {
            return (DynamicCollectionProperty) p;
        }
        DynamicObjectType itemType = newItemType(name);
        itemType.setParent(this);
        DynamicCollectionProperty cp = newCollectionProperty(name, itemType);
        return addProperty(cp);
    }

    protected DynamicProperty newSimpleProperty(String name, Class<?> valueClass) {
        return new DynamicSimpleProperty(name, valueClass, null);
    }

    protected DynamicProperty newComplexProperty(String name, DynamicObjectType complexType) {
        return new DynamicComplexProperty(name, complexType);
    }

    protected DynamicCollectionProperty newCollectionProperty(String name, DynamicObjectType itemType) {
        return new DynamicCollectionProperty(name, itemType);
    }

    protected DynamicObjectType newItemType(String name) {
        return new DynamicObjectType(name);
    }

    /**
     * The primary keys per table recorded when the object was partly loaded; the stand-in's store always loads
     * objects whole and records none.
     */
    public PkSnapshotSet getPkSnapshot(DynamicObject dataEntity) {
        return null;
    }

    /** A copy with its own copies of the properties. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType t = (DynamicObjectType) super.clone();
        t.properties = new DataEntityPropertyCollection();
        for (IDataEntityProperty p : properties) {
            DynamicProperty c = (DynamicProperty) ((DynamicProperty) p).clone();
            c.setParent(t);
            t.properties.add(c);
        }
        return t;
    }

    @Override
    public String toString() {
        return name;
    }
}
