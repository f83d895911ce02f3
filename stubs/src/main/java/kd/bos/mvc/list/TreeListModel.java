// Stand-in for the host platform: TreeListModel, written from its callers.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.orm.query.QFilter;

/** The tree of a tree list: the current node, its filter and query options. */
public class TreeListModel implements ITreeModel {
    private Object currentNodeId;
    private List<QFilter> treeFilter = new ArrayList<>();
    private final Map<String, Object> queryParas = new HashMap<>();
    private GroupProp groupProp;
    @Override public Object getCurrentNodeId() { return currentNodeId; }
    @Override public void setCurrentNodeId(Object nodeId) { this.currentNodeId = nodeId; }
    @Override public GroupProp getGroupProp() { return groupProp; }
    public void setGroupProp(GroupProp groupProp) { this.groupProp = groupProp; }
    @Override public List<QFilter> getTreeFilter() { return treeFilter; }
    public void setTreeFilter(List<QFilter> treeFilter) { this.treeFilter = treeFilter; }
    public Map<String, Object> getQueryParas() { return queryParas; }
}
