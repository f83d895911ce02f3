// Stand-in for the host platform: DateEdit, written from its callers.
package kd.bos.form.field;

public class DateEdit {
}
