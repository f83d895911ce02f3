// Stand-in for the host platform: QtyProp, written from its callers.
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
    public QtyProp() {
    }

    public QtyProp(String name) {
        super(name);
    }
}
