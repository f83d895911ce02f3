// Stand-in for the host platform: Label, written from its callers.
package kd.bos.form.control;

public class Label {
}
