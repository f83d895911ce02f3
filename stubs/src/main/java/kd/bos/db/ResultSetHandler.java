// Stand-in for the host platform: ResultSetHandler, written from its callers.
package kd.bos.db;

import java.sql.ResultSet;

/** Reads a query's result set into a value. */
@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
