// Stand-in for the host platform: FilterContainerFilterValues, written from its callers.
package kd.bos.filter;

public class FilterContainerFilterValues {
}
