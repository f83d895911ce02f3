// Stand-in for the host platform: FilterKeyValueCollections, written from its callers.
package kd.bos.entity.filter;

public class FilterKeyValueCollections {
}
