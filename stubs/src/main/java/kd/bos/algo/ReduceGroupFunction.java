// Stand-in for the host platform: ReduceGroupFunction, written from its callers.
package kd.bos.algo;

public class ReduceGroupFunction {
}
