// Stand-in for the host platform: DynamicComplexProperty, written from its callers.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;

/** A property holding a referenced DynamicObject of its complex type. */
public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {
    private DynamicObjectType complexType;

    public DynamicComplexProperty() {
    }

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        super(name, DynamicObject.class, null);
        this.complexType = complexType;
    }

    @Override
    public DynamicObjectType getComplexType() {
        return complexType;
    }

    @Override
    public DynamicObjectType getComplexType(Object dataEntity) {
        Object v = dataEntity == null ? null : getValue(dataEntity);
        return v instanceof DynamicObject ? ((DynamicObject) v).getDynamicObjectType() : getComplexType();
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }
}
