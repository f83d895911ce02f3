// Stand-in for the host platform: DateTimeProp, written from its callers.
package kd.bos.entity.property;

public class DateTimeProp {
}
