// Stand-in for the host platform: FilterField, written from its callers.
package kd.bos.entity.filter;

public class FilterField {
}
