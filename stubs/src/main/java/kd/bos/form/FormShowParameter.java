// Stand-in for the host platform: FormShowParameter, written from its callers.
package kd.bos.form;

public class FormShowParameter {
}
