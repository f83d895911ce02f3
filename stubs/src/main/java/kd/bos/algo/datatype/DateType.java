// Stand-in for the host platform: DateType, written from its callers.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {
    public DateType() {
        super("Date", java.util.Date.class);
    }
}
