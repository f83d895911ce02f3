// Stand-in for the host platform: FilterKeyValueCollection, written from its callers.
package kd.bos.entity.filter;

public class FilterKeyValueCollection {
}
