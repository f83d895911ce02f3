// Stand-in for the host platform: ButtonAp, written from its callers.
package kd.bos.metadata.form.control;

public class ButtonAp {
}
