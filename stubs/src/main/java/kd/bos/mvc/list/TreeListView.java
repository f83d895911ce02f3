// Stand-in for the host platform: TreeListView, written from its callers.
package kd.bos.mvc.list;

public class TreeListView {
}
