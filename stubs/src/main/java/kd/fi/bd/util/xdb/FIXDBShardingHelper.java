// Stand-in for the host platform (its other module, fi.bd): FIXDBShardingHelper, written from its callers.
package kd.fi.bd.util.xdb;

import java.util.function.BiFunction;

import kd.fi.bd.util.filter.QFilterBuilder;

/** Runs an operation on an entity's (sharded) tables; the stand-in has one table per entity, so it runs once. */
public class FIXDBShardingHelper {
    public static <T> T doSharingTableOperation(String entity, QFilterBuilder filters,
            BiFunction<Object, Object, T> operation) {
        return operation.apply(entity, filters);
    }
}
