// Stand-in for the host platform: TreeNodeClickListener, written from its callers.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent evt) { }
}
