// Stand-in for the host platform: FilterGridView, written from its callers.
package kd.bos.filter;

public class FilterGridView {
}
