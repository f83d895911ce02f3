// Stand-in for the host platform: AbstractTreeListPlugin, written from its callers.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.TreeListView;

/** Base of tree-list plug-ins: list events plus the tree's. */
public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    public void refreshNode(RefreshNodeEvent e) { }
    public void buildTreeListFilter(BuildTreeListFilterEvent e) { }
    public void treeNodeClick(TreeNodeEvent e) { }
    public TreeListView getTreeListView() { return (TreeListView) getView(); }
    public ITreeModel getTreeModel() { return getTreeListView().getTreeModel(); }
}
