// Stand-in for the host platform: FormView, written from its callers.
package kd.bos.mvc.form;

public class FormView {
}
