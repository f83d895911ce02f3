// Stand-in for the host platform: PkSnapshotSet, written from its callers.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

/** The primary keys a loaded object had per table, as the loader recorded them. */
public class PkSnapshotSet {
    public List<PkSnapshot> Snapshots = new ArrayList<>();
}
