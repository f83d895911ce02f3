// Stand-in for the host platform: ControlFilter, written from its callers.
package kd.bos.entity.filter;

public class ControlFilter {
}
