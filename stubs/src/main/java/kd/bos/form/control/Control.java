// Stand-in for the host platform: Control, written from its callers.
package kd.bos.form.control;

public class Control {
}
