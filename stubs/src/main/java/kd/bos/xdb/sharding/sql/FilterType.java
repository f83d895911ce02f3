// Stand-in for the host platform: FilterType, written from its callers.
package kd.bos.xdb.sharding.sql;

public class FilterType {
}
