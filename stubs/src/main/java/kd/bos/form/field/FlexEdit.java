// Stand-in for the host platform: FlexEdit, written from its callers.
package kd.bos.form.field;

public class FlexEdit {
}
