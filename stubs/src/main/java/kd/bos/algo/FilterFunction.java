// Stand-in for the host platform: FilterFunction, written from its callers.
package kd.bos.algo;

public class FilterFunction {
}
