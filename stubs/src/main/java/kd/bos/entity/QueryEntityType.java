// Stand-in for the host platform: QueryEntityType, written from its callers.
package kd.bos.entity;

public class QueryEntityType {
}
