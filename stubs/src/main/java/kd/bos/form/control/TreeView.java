// Stand-in for the host platform: TreeView, written from its callers.
package kd.bos.form.control;

public class TreeView {
}
