// Stand-in for the host platform: FilterBuilder, written from its callers.
package kd.bos.entity.filter;

public class FilterBuilder {
}
