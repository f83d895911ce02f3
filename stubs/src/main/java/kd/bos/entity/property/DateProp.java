// Stand-in for the host platform: DateProp, written from its callers.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
    public DateProp() {
    }

    public DateProp(String name) {
        super(name);
    }
}
