// Stand-in for the host platform: ReduceGroupFunctionWithCollector, written from its callers.
package kd.bos.algo;

public class ReduceGroupFunctionWithCollector {
}
