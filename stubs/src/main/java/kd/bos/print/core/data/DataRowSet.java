// Stand-in for the host platform: DataRowSet, written from its callers.
package kd.bos.print.core.data;

public class DataRowSet {
}
