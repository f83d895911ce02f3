// Stand-in for the host platform: ControlFilters, written from its callers.
package kd.bos.entity.filter;

public class ControlFilters {
}
