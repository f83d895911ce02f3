// Stand-in for the host platform: LongProp, written from its callers.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class LongProp extends DynamicSimpleProperty {
    public LongProp() {
        this(null);
    }

    public LongProp(String name) {
        super(name, Long.class, 0L);
    }
}
