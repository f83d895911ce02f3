// Stand-in for the host platform: QueryResult, written from its callers.
package kd.bos.entity.list;

public class QueryResult {
}
