// Stand-in for the host platform: JoinDataSet, written from its callers.
package kd.bos.algo;

public class JoinDataSet {
}
