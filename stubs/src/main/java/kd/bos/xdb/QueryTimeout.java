// Stand-in for the host platform: QueryTimeout, written from its callers.
package kd.bos.xdb;

public class QueryTimeout {
}
