// Stand-in for the host platform: SingleOrgContextHelper, written from its callers.
package kd.bos.form;

/** Whether the tenant runs with a single organisation: not in the stand-in. */
public class SingleOrgContextHelper {
    public static boolean isSingleOrgManageMode() { return false; }
}
