// Stand-in for the host platform: LongType, written from its callers.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class LongType extends DataType {
    public LongType() {
        super("Long", Long.class);
    }
}
