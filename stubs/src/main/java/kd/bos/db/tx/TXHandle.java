// Stand-in for the host platform: TXHandle, written from its callers.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * One transaction scope opened by {@link TX}. The scope that opened the connection owns it: closing it commits,
 * or rolls back when any scope joined to it was marked; then the commit listeners are told.
 */
public class TXHandle implements AutoCloseable {
    private final TXHandle owner;
    private final Connection connection;
    private final List<CommitListener> listeners = new ArrayList<>();
    private boolean rollback;
    private boolean closed;

    TXHandle(TXHandle owner, Connection connection) {
        this.owner = owner == null ? this : owner;
        this.connection = connection;
    }

    public void markRollback() {
        rollback = true;
        owner.rollback = true;
    }

    public boolean isRollback() {
        return owner.rollback;
    }

    /** The connection of this scope's transaction (for the stand-in's DB). */
    public Connection getConnection() {
        return connection;
    }

    void addCommitListener(CommitListener listener) {
        owner.listeners.add(listener);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (owner != this) {
            return;
        }
        boolean rolledBack = rollback;
        try {
            if (rolledBack) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            rolledBack = true;
            try {
                connection.rollback();
            } catch (SQLException ignored) {
                // the connection is closed below
            }
            throw new IllegalStateException("transaction end failed: " + e.getMessage(), e);
        } finally {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // nothing left to release
            }
            for (CommitListener l : listeners) {
                l.onEnded(rolledBack);
            }
        }
    }
}
