// Stand-in for the host platform: FilterCondition, written from its callers.
package kd.bos.entity.filter;

public class FilterCondition {
}
