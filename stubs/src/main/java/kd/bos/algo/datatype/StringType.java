// Stand-in for the host platform: StringType, written from its callers.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class StringType extends DataType {
    public StringType() {
        super("String", String.class);
    }
}
