// Stand-in for the host platform: GroupbyDataSet, written from its callers.
package kd.bos.algo;

public class GroupbyDataSet {
}
