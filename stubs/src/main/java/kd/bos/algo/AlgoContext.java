// Stand-in for the host platform: AlgoContext, written from its callers.
package kd.bos.algo;

public class AlgoContext {
}
