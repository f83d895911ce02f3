// Stand-in for the host platform: MulComboEdit, written from its callers.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
