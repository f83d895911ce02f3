// Stand-in for the host platform: TreeListModel, written from its callers.
package kd.bos.mvc.list;

public class TreeListModel {
}
