// Stand-in for the host platform: ListFilterParameter, written from its callers.
package kd.bos.list;

public class ListFilterParameter {
}
