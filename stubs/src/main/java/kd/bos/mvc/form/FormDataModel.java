// Stand-in for the host platform: FormDataModel, written from its callers.
package kd.bos.mvc.form;

public class FormDataModel {
}
