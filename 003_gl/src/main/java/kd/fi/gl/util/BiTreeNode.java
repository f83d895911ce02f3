/*
 * A tree node linked both ways: it holds an id, a data value, a parent reference, a child list and
 * a small map of extra properties. setParent is the one method that keeps both links in step,
 * detaching the node from its old parent before attaching it to the new one. preTravel and
 * postTravel walk depth-first over copies of the child lists.
 */
package kd.fi.gl.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * 双向树节点：节点id、数据、父节点、子节点及附加属性
 */
public class BiTreeNode<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final K id;

    private final V data;

    private BiTreeNode<K, V> parent;

    private final List<BiTreeNode<K, V>> child = new ArrayList<>(4);

    private final Map<String, Object> props = new HashMap<>(2);

    public BiTreeNode(K id, V data) {
        this.id = id;
        this.data = data;
    }

    public K getId() {
        return id;
    }

    public V getData() {
        return data;
    }

    public BiTreeNode<K, V> getParent() {
        return parent;
    }

    /**
     * Moves the node under the new parent; null cuts it (and its subtree) off the tree.
     */
    public void setParent(BiTreeNode<K, V> parent) {
        if (this.parent != null) {
            // Removal uses equals, which this class does not override, so the same instance is
            // removed; setting the same parent twice removes and re-adds it, leaving no duplicate.
            this.parent.child.remove(this);
        }
        this.parent = parent;
        if (parent != null) {
            parent.child.add(this);
        }
    }

    /**
     * The live list: adding to it directly does not set the child's parent.
     */
    public List<BiTreeNode<K, V>> getChild() {
        return child;
    }

    public Object getPropValue(String key) {
        return props.get(key);
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    /**
     * Visits the node before its children; the visitor may cut nodes off.
     */
    public void preTravel(Consumer<BiTreeNode<K, V>> visitor) {
        visitor.accept(this);
        // Iterates a copy so a visitor that calls setParent on a child does not change the list
        // being walked.
        for (BiTreeNode<K, V> node : new ArrayList<>(child)) {
            node.preTravel(visitor);
        }
    }

    /**
     * Visits the children before the node.
     */
    public void postTravel(Consumer<BiTreeNode<K, V>> visitor) {
        for (BiTreeNode<K, V> node : new ArrayList<>(child)) {
            node.postTravel(visitor);
        }
        visitor.accept(this);
    }
}
