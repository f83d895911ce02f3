// Stand-in for the host platform: BasedataProp, written from its callers.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * A reference to a base-data object of entity baseEntityId; its id is also held in the ref-id property
 * (name + "_id" unless set).
 */
public class BasedataProp extends DynamicComplexProperty {
    private String baseEntityId;
    private String orgProp;
    private DynamicSimpleProperty refIdProp;
    private String refIdPropName;

    public BasedataProp() {
    }

    public BasedataProp(String name, DynamicObjectType complexType) {
        super(name, complexType);
    }

    public String getBaseEntityId() {
        if (baseEntityId == null && super.getComplexType() != null) {
            return super.getComplexType().getName();
        }
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The referenced entity's type: as set, else the one of baseEntityId. */
    @Override
    public DynamicObjectType getComplexType() {
        DynamicObjectType t = super.getComplexType();
        if (t == null && baseEntityId != null) {
            t = EntityMetadataCache.getDataEntityType(baseEntityId);
            setComplexType(t);
        }
        return t;
    }

    @Override
    public DynamicObjectType getDynamicComplexPropertyType() {
        return getComplexType();
    }

    public void setOrgProp(String orgProp) {
        this.orgProp = orgProp;
    }

    public DynamicSimpleProperty createRefIDProp() {
        return new LongProp(getName() + "_id");
    }

    public DynamicSimpleProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(DynamicSimpleProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }
}
