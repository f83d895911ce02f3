// Stand-in for the host platform: BooleanProp, written from its callers.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class BooleanProp extends DynamicSimpleProperty {
    public BooleanProp() {
        this(null);
    }

    public BooleanProp(String name) {
        super(name, Boolean.class, false);
    }
}
