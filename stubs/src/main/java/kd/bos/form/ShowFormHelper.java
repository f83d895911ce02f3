// Stand-in for the host platform: ShowFormHelper, written from its callers.
package kd.bos.form;

public class ShowFormHelper {
}
