// Stand-in for the host platform (its other module, fi.bd): BiTreeNode, written from its callers.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** A tree node with an id, data and named values, linked both ways (parent and children). */
public class BiTreeNode<K, V> {
    private final K id;
    private V data;
    private BiTreeNode<K, V> parent;
    private final List<BiTreeNode<K, V>> child = new ArrayList<>();
    private final Map<String, Object> props = new HashMap<>();

    public BiTreeNode(K id, V data) {
        this.id = id;
        this.data = data;
    }

    public K getId() { return id; }
    public V getData() { return data; }
    public void setData(V data) { this.data = data; }
    public BiTreeNode<K, V> getParent() { return parent; }
    public List<BiTreeNode<K, V>> getChild() { return child; }

    @SuppressWarnings("unchecked")
    public <T> T getPropValue(String name) {
        return (T) props.get(name);
    }

    public void setPropValue(String name, Object value) {
        props.put(name, value);
    }

    public K getParentId() {
        return parent == null ? null : parent.id;
    }

    /** Hangs this node under the parent (leaving its former parent). */
    public void quickSetParent(BiTreeNode<K, V> newParent) {
        if (parent != null) {
            parent.child.remove(this);
        }
        parent = newParent;
        if (newParent != null) {
            newParent.child.add(this);
        }
    }

    public void batchRemoveChild(Predicate<BiTreeNode<K, V>> remove) {
        child.removeIf(c -> {
            boolean r = remove.test(c);
            if (r) {
                c.parent = null;
            }
            return r;
        });
    }

    /** Visits this node, then its subtrees. */
    public void preTravel(Consumer<BiTreeNode<K, V>> visit) {
        visit.accept(this);
        new ArrayList<>(child).forEach(c -> c.preTravel(visit));
    }

    /** Visits the subtrees, then this node. */
    public void postTravel(Consumer<BiTreeNode<K, V>> visit) {
        new ArrayList<>(child).forEach(c -> c.postTravel(visit));
        visit.accept(this);
    }

    public String showFormatTree(String separator) {
        StringBuilder sb = new StringBuilder();
        format(sb, 0, separator);
        return sb.toString();
    }

    private void format(StringBuilder sb, int level, String separator) {
        for (int i = 0; i < level; i++) {
            sb.append("  ");
        }
        sb.append(id).append(separator);
        child.forEach(c -> c.format(sb, level + 1, separator));
    }

    /**
     * Builds the tree of the relations; the node without a parent is the root. Each node gets a new
     * instance of the data class (none when it cannot be created).
     */
    public static <K, V> BiTreeNode<K, V> quickBuildTree(List<TreeNodeRelation<K>> relations, Class<V> dataClass) {
        Map<K, BiTreeNode<K, V>> nodes = new HashMap<>();
        for (TreeNodeRelation<K> r : relations) {
            V data;
            try {
                data = dataClass.newInstance();
            } catch (ReflectiveOperationException | RuntimeException e) {
                data = null;
            }
            nodes.put(r.getId(), new BiTreeNode<>(r.getId(), data));
        }
        BiTreeNode<K, V> root = null;
        for (TreeNodeRelation<K> r : relations) {
            BiTreeNode<K, V> node = nodes.get(r.getId());
            BiTreeNode<K, V> parent = r.getParent() == null ? null : nodes.get(r.getParent());
            if (parent == null) {
                if (root != null && root != node) {
                    throw new IllegalArgumentException("more than one root: " + root.id + ", " + node.id);
                }
                root = node;
            } else {
                node.quickSetParent(parent);
            }
        }
        return root;
    }

    /** A node id and its parent's id (null for the root). */
    public static class TreeNodeRelation<K> {
        private final K id;
        private K parent;

        public TreeNodeRelation(K id, K parent) {
            this.id = id;
            this.parent = parent;
        }

        public K getId() { return id; }
        public K getParent() { return parent; }
        public void setParent(K parent) { this.parent = parent; }

        @Override
        public String toString() {
            return id + "->" + parent;
        }
    }
}
