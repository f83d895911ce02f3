// Stand-in for the host platform: RowMeta, written from its callers.
package kd.bos.algo;

public class RowMeta {
}
