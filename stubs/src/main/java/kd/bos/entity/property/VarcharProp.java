// Stand-in for the host platform: VarcharProp, written from its callers.
package kd.bos.entity.property;

public class VarcharProp extends TextProp {
    public VarcharProp() {
    }

    public VarcharProp(String name) {
        super(name);
    }
}
