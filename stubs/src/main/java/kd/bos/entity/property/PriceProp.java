// Stand-in for the host platform: PriceProp, written from its callers.
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
    public PriceProp() {
    }

    public PriceProp(String name) {
        super(name);
    }
}
