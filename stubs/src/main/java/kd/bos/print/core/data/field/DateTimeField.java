// Stand-in for the host platform: DateTimeField, written from its callers.
package kd.bos.print.core.data.field;

import java.util.Date;

public class DateTimeField extends Field {
    private final Date value;
    public DateTimeField(Date value) { this.value = value; }
    @Override public Date getValue() { return value; }
}
