// Stand-in for the host platform: DateEdit, written from its callers.
package kd.bos.form.field;

public class DateEdit extends FieldEdit {
    private java.util.Date minDate;
    public void setMinDate(java.util.Date minDate) { this.minDate = minDate; }
}
