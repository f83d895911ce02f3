// Stand-in for the host platform: SingleOrgContextHelper, written from its callers.
package kd.bos.form;

public class SingleOrgContextHelper {
}
