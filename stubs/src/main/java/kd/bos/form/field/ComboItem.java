// Stand-in for the host platform: ComboItem, written from its callers.
package kd.bos.form.field;

public class ComboItem {
}
