// Stand-in for the host platform: CommitListener, written from its callers.
package kd.bos.db.tx;

/** Told when the transaction it was added to ends. */
public interface CommitListener {
    void onEnded(boolean rollbacked);
}
