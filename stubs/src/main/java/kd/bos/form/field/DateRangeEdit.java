// Stand-in for the host platform: DateRangeEdit, written from its callers.
package kd.bos.form.field;

public class DateRangeEdit {
}
