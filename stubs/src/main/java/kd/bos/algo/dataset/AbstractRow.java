// Stand-in for the host platform: AbstractRow, written from its callers.
package kd.bos.algo.dataset;

public class AbstractRow {
}
