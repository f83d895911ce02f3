// Stand-in for the host platform: TextEdit, written from its callers.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
