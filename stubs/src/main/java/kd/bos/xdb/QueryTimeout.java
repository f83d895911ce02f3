// Stand-in for the host platform: QueryTimeout, written from its callers.
package kd.bos.xdb;

/** A query timeout (seconds) in force for the current thread until closed. */
public class QueryTimeout implements AutoCloseable {
    private static final ThreadLocal<Integer> CURRENT = new ThreadLocal<>();
    private final Integer previous;

    public QueryTimeout(int seconds) {
        previous = CURRENT.get();
        CURRENT.set(seconds);
    }

    /** The timeout in force, 0 for none. */
    public static int current() {
        Integer t = CURRENT.get();
        return t == null ? 0 : t;
    }

    @Override
    public void close() {
        if (previous == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(previous);
        }
    }
}
