// Stand-in for the host platform: IntegerType, written from its callers.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class IntegerType extends DataType {
    public IntegerType() {
        super("Integer", Integer.class);
    }
}
