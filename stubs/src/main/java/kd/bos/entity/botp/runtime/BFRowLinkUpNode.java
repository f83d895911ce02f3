// Stand-in for the host platform: BFRowLinkUpNode, written from its callers.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

/** A node of the link-up (source) tree of a bill row. */
public class BFRowLinkUpNode {
    private final BFRowId rowId;
    private final List<BFRowLinkUpNode> sourceNodes = new ArrayList<>();

    public BFRowLinkUpNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    /** The direct source nodes of this node. */
    public List<BFRowLinkUpNode> findAllSourceNodes() {
        return sourceNodes;
    }
}
