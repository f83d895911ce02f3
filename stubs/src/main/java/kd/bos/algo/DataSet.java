// Stand-in for the host platform: DataSet, written from its callers.
package kd.bos.algo;

public interface DataSet {
}
