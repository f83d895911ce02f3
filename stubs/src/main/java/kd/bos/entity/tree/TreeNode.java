// Stand-in for the host platform: TreeNode, written from its callers.
package kd.bos.entity.tree;

public class TreeNode {
}
