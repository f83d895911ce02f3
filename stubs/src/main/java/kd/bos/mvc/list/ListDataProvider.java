// Stand-in for the host platform: ListDataProvider, written from its callers.
package kd.bos.mvc.list;

public class ListDataProvider {
}
