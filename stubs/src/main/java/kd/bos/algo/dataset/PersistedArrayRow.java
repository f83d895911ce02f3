// Stand-in for the host platform: PersistedArrayRow, written from its callers.
package kd.bos.algo.dataset;

public class PersistedArrayRow {
}
