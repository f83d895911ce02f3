// Stand-in for the host platform: Log, written from its callers.
package kd.bos.logging;

/** A named logger; "{}" in a message takes the next argument, a last Throwable argument is printed. */
public interface Log {
    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void warn(Throwable t);

    void error(String msg, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);

    void debug(String msg, Object... args);

    boolean isInfoEnabled();

    boolean isDebugEnabled();
}
