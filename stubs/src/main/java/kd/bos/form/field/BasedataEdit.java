// Stand-in for the host platform: BasedataEdit, written from its callers.
package kd.bos.form.field;

public class BasedataEdit {
}
