// Stand-in for the host platform: IFormView, written from its callers.
package kd.bos.form;

public class IFormView {
}
