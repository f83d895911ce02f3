// Stand-in for the host platform: BindingContext, written from its callers.
package kd.bos.form;

public class BindingContext {
}
