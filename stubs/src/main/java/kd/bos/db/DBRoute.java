// Stand-in for the host platform: DBRoute, written from its callers.
package kd.bos.db;

public class DBRoute {
}
