// Stand-in for the host platform: FilterKeyValue, written from its callers.
package kd.bos.entity.filter;

public class FilterKeyValue {
}
