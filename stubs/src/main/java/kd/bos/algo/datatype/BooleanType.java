// Stand-in for the host platform: BooleanType, written from its callers.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BooleanType extends DataType {
    public BooleanType() {
        super("Boolean", Boolean.class);
    }
}
