// Stand-in for the host platform: QueryBuilder, written from its callers.
package kd.bos.entity.list;

public class QueryBuilder {
}
