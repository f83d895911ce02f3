// Stand-in for the host platform: FlexValueFormatter, written from its callers.
package kd.bos.form.field.format;

public class FlexValueFormatter {
}
