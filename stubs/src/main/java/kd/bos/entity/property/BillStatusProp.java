// Stand-in for the host platform: BillStatusProp, written from its callers.
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {
    public BillStatusProp() {
    }

    public BillStatusProp(String name) {
        super(name);
    }
}
