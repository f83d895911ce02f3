// Stand-in for the host platform: WithEntityEntryDistinctable, written from its callers.
package kd.bos.orm.query;

public class WithEntityEntryDistinctable {
}
