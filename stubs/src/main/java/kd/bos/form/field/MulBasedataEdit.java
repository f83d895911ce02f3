// Stand-in for the host platform: MulBasedataEdit, written from its callers.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
