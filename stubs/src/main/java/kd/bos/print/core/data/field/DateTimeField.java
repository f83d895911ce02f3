// Stand-in for the host platform: DateTimeField, written from its callers.
package kd.bos.print.core.data.field;

public class DateTimeField {
}
