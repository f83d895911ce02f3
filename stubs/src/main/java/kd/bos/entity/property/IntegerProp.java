// Stand-in for the host platform: IntegerProp, written from its callers.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class IntegerProp extends DynamicSimpleProperty {
    public IntegerProp() {
        this(null);
    }

    public IntegerProp(String name) {
        super(name, Integer.class, 0);
    }
}
