// Stand-in for the host platform: RowFactory, written from its callers.
package kd.bos.algo.dataset;

public class RowFactory {
}
