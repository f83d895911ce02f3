// Stand-in for the host platform: TreeView, written from its callers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

/** A tree control: its nodes, its selection and its node click listeners. */
public class TreeView extends Control {
    /** Which nodes are focused and selected. */
    public static class TreeState {
        private final List<String> selectedNodeId = new ArrayList<>();
        private String focusNodeId;
        private final Map<String, Object> focusNode = new HashMap<>();
        public List<String> getSelectedNodeId() { return selectedNodeId; }
        public String getFocusNodeId() { return focusNodeId; }
        public void setFocusNodeId(String focusNodeId) { this.focusNodeId = focusNodeId; focusNode.put("id", focusNodeId); }
        public Map<String, Object> getFocusNode() { return focusNode; }
    }
    private final TreeState treeState = new TreeState();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    public TreeState getTreeState() { return treeState; }
    public void addNode(TreeNode node) { nodes.add(node); }
    public List<TreeNode> getNodes() { return nodes; }
    public void addTreeNodeClickListener(TreeNodeClickListener l) { treeNodeClickListeners.add(l); }
    /** Clicks a node: it gets the focus, the listeners are told. */
    public void treeNodeClick(String nodeId) {
        treeState.setFocusNodeId(nodeId);
        TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(treeNodeClickListeners)) l.treeNodeClick(e);
    }
}
