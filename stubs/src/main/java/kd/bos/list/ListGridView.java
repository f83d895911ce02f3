// Stand-in for the host platform: ListGridView, written from its callers.
package kd.bos.list;

public class ListGridView {
}
