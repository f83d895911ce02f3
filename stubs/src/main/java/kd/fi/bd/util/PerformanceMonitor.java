// Stand-in for the host platform (its other module, fi.bd): PerformanceMonitor, written from its callers.
package kd.fi.bd.util;

public class PerformanceMonitor {
}
