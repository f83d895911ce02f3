// Stand-in for the host platform (its other module, fi.bd): BiTreeNode, written from its callers.
package kd.fi.bd.util;

public class BiTreeNode<T, U> {
}
