// Stand-in for the host platform: HashJoinDataSet, written from its callers.
package kd.bos.algo;

public class HashJoinDataSet {
}
