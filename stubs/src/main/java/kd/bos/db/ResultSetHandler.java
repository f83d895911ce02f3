// Stand-in for the host platform: ResultSetHandler, written from its callers.
package kd.bos.db;

public interface ResultSetHandler<T> {
}
