// Stand-in for the host platform: WithDistinctable, written from its callers.
package kd.bos.orm.query;

public class WithDistinctable {
}
