// Stand-in for the host platform: DecimalProp, written from its callers.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DecimalProp extends DynamicSimpleProperty {
    public DecimalProp() {
        this(null);
    }

    public DecimalProp(String name) {
        super(name, BigDecimal.class, BigDecimal.ZERO);
    }

    /** Decimal places shown (the stand-in's default). */
    public int getScale() {
        return 2;
    }

    /** Whether a zero is shown (else left blank). */
    public boolean isZeroShow() {
        return false;
    }
}
