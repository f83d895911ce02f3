// Stand-in for the host platform: SettableArrayRow, written from its callers.
package kd.bos.algo.dataset;

public class SettableArrayRow {
}
