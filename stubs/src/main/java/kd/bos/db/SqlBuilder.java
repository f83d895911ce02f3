// Stand-in for the host platform: SqlBuilder, written from its callers.
package kd.bos.db;

public class SqlBuilder {
}
