// Stand-in for the host platform: DB, written from its callers.
package kd.bos.db;

public class DB {
}
