// Stand-in for the host platform: TX, written from its callers.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

/** Transaction scopes of the current thread over the stand-in's database. */
public class TX {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    /** Joins the current transaction, or starts one. */
    public static TXHandle required() {
        return required(null);
    }

    public static TXHandle required(String name) {
        TXHandle top = STACK.get().peek();
        if (top == null) {
            return requiresNew(name);
        }
        TXHandle h = new TXHandle(top, top.getConnection());
        STACK.get().push(h);
        return h;
    }

    /** Starts a transaction of its own on a new connection. */
    public static TXHandle requiresNew() {
        return requiresNew(null);
    }

    public static TXHandle requiresNew(String name) {
        Connection c = DB.openConnection();
        try {
            c.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        TXHandle h = new TXHandle(null, c);
        STACK.get().push(h);
        return h;
    }

    public static boolean inTX() {
        return !STACK.get().isEmpty();
    }

    /** The innermost open scope of this thread, or null. */
    public static TXHandle current() {
        return STACK.get().peek();
    }

    /** Tells the listener when the current transaction ends; outside a transaction at once, as committed. */
    public static void addCommitListener(CommitListener listener) {
        TXHandle top = STACK.get().peek();
        if (top == null) {
            listener.onEnded(false);
        } else {
            top.addCommitListener(listener);
        }
    }

    static void pop(TXHandle h) {
        STACK.get().remove(h);
    }
}
