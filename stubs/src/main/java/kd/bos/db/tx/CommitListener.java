// Stand-in for the host platform: CommitListener, written from its callers.
package kd.bos.db.tx;

public class CommitListener {
}
