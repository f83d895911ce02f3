// Stand-in for the host platform: TextProp, written from its callers.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class TextProp extends DynamicSimpleProperty {
    public TextProp() {
        this(null);
    }

    public TextProp(String name) {
        super(name, String.class, "");
    }

    /** The length the stand-in's text fields hold. */
    public int getMaxLenth() {
        return 255;
    }
}
