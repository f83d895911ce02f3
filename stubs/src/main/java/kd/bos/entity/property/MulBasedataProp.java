// Stand-in for the host platform: MulBasedataProp, written from its callers.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Several base-data references: rows whose "fbasedataid" refers to an object of entity baseEntityId. */
public class MulBasedataProp extends DynamicCollectionProperty {
    private String baseEntityId;
    private String orgProp;

    public MulBasedataProp() {
    }

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setOrgProp(String orgProp) {
        this.orgProp = orgProp;
    }

    /** The row's "fbasedataid" reference, registered on the item type when missing. */
    public BasedataProp getRefBaseProp() {
        DynamicObjectType itemType = getItemType();
        if (itemType == null) {
            itemType = new DynamicObjectType(getName());
            setItemType(itemType);
        }
        IDataEntityProperty p = itemType.getProperties().get("fbasedataid");
        if (p instanceof BasedataProp) {
            return (BasedataProp) p;
        }
        BasedataProp ref = new BasedataProp();
        ref.setName("fbasedataid");
        ref.setBaseEntityId(baseEntityId);
        return itemType.registerComplexProperty(ref);
    }

    public DynamicObjectType getComplexType() {
        return getRefBaseProp().getComplexType();
    }
}
