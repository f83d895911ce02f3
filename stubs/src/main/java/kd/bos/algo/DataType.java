// Stand-in for the host platform: DataType, written from its callers.
package kd.bos.algo;

public class DataType {
}
