// Stand-in for the host platform: FilterContainer, written from its callers.
package kd.bos.filter;

public class FilterContainer {
}
