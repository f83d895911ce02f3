// Stand-in for the host platform: ShardingHintContext, written from its callers.
package kd.bos.xdb.hint;

/** Sharding hints for a table while open; the stand-in's database is not sharded, so they change nothing. */
public class ShardingHintContext implements AutoCloseable {
    public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
        return new ShardingHintContext();
    }

    public ShardingHintContext prepareShardingIndex() {
        return this;
    }

    @Override
    public void close() {
        // nothing was set
    }
}
