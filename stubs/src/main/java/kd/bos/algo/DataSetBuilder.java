// Stand-in for the host platform: DataSetBuilder, written from its callers.
package kd.bos.algo;

public class DataSetBuilder {
}
