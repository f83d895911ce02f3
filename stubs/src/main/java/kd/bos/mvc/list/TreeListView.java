// Stand-in for the host platform: TreeListView, written from its callers.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.FormShowParameter;

public class TreeListView extends ListView {
    private final TreeListModel treeModel = new TreeListModel();
    private int treeRefreshes;
    public TreeListView(FormShowParameter formShowParameter, IDataModel model) { super(formShowParameter, model); }
    public ITreeModel getTreeModel() { return treeModel; }
    /**
     * Only counts calls here, unlike the platform's view, which redraws its tree.
     */
    public void refreshTreeView() { treeRefreshes++; }
    public void focusRootNode() { treeModel.setCurrentNodeId(null); }
    public int getTreeRefreshCount() { return treeRefreshes; }
    @Override public TreeListView getTreeListView() { return this; }
}
