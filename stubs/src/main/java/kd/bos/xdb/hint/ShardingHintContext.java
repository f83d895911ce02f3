// Stand-in for the host platform: ShardingHintContext, written from its callers.
package kd.bos.xdb.hint;

public class ShardingHintContext {
}
