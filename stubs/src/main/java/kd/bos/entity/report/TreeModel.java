// Stand-in for the host platform: TreeModel, written from its callers.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeModel {
    private final List<TreeNode> nodes = new ArrayList<>();
    public List<TreeNode> getNodes() { return nodes; }
}
