// Stand-in for the host platform: WithDistinctable, written from its callers.
package kd.bos.orm.query;

public class WithDistinctable implements Distinctable {
    private static final WithDistinctable INSTANCE = new WithDistinctable();

    public static WithDistinctable get() {
        return INSTANCE;
    }

    @Override
    public boolean isDistinct() {
        return true;
    }
}
