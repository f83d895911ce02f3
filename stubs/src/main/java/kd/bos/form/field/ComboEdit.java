// Stand-in for the host platform: ComboEdit, written from its callers.
package kd.bos.form.field;

public class ComboEdit {
}
