// Stand-in for the host platform: FilterColumn, written from its callers.
package kd.bos.filter;

public class FilterColumn {
}
