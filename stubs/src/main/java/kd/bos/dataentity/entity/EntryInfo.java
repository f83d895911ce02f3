// Stand-in for the host platform: EntryInfo, written from its callers.
package kd.bos.dataentity.entity;

/** The page of an entry that a form shows; the stand-in shows entries whole, on one page. */
public class EntryInfo {
    public boolean inCurrentPage(int row) {
        return row >= 0;
    }
}
