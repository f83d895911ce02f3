package kd.fi.gl.dataset;

import java.util.HashMap;
import java.util.Map;

/**
 * A node of an in-memory tree (accounts, cash flow items, periods): its id, master id, parent id,
 * the parent node once linked, and free properties by name.
 */
public class TreeNode {

    private final long id;
    private Long masterId;
    private Long parentId;
    private TreeNode parent;
    private final Map<String, Object> props = new HashMap<>(8);

    public TreeNode(Long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public Long getMasterId() {
        return masterId;
    }

    public void setMasterId(Long masterId) {
        this.masterId = masterId;
    }

    /** The parent's id; 0 when none is set (a root). */
    public Long getParentId() {
        return parentId == null ? 0L : parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public TreeNode getParent() {
        return parent;
    }

    public void setParent(TreeNode parent) {
        this.parent = parent;
    }

    @SuppressWarnings("unchecked")
    public <T> T getPropValue(String name) {
        return (T) props.get(name);
    }

    public void setPropValue(String name, Object value) {
        props.put(name, value);
    }
}
