// Stand-in for the host platform: SqlParameter, written from its callers.
package kd.bos.dataentity;

public class SqlParameter {
}
