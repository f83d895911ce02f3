// Stand-in for the host platform: DynamicSimpleProperty, written from its callers.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType, defaultValue);
    }

    public Object getDefValue() {
        return getDefaultValue();
    }

    public void setDefValue(Object defValue) {
        setDefaultValue(defValue);
    }
}
