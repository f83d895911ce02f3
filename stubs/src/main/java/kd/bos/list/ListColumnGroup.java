// Stand-in for the host platform: ListColumnGroup, written from its callers.
package kd.bos.list;

public class ListColumnGroup {
}
