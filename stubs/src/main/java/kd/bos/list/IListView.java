// Stand-in for the host platform: IListView, written from its callers.
package kd.bos.list;

public class IListView {
}
