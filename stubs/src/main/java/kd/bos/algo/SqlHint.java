// Stand-in for the host platform: SqlHint, written from its callers.
package kd.bos.algo;

public class SqlHint {
}
