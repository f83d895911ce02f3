// Stand-in for the host platform: QEmptyValue, written from its callers.
package kd.bos.orm.query;

import java.io.Serializable;

/** A filter value meaning "empty": matches null, blank text and zero ids. */
public class QEmptyValue implements Serializable {
    public static final QEmptyValue value = new QEmptyValue();

    @Override
    public String toString() {
        return "EMPTY";
    }
}
