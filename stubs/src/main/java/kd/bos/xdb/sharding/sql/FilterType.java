// Stand-in for the host platform: FilterType, written from its callers.
package kd.bos.xdb.sharding.sql;

/** The comparison of a sharding hint condition. */
public enum FilterType {
    eq, in_range
}
