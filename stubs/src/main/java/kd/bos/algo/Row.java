// Stand-in for the host platform: Row, written from its callers.
package kd.bos.algo;

public interface Row {
}
