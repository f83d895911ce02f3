// Stand-in for the host platform: AmountProp, written from its callers.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    public AmountProp() {
    }

    public AmountProp(String name) {
        super(name);
    }
}
