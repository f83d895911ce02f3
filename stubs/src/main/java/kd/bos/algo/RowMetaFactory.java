// Stand-in for the host platform: RowMetaFactory, written from its callers.
package kd.bos.algo;

public class RowMetaFactory {
}
