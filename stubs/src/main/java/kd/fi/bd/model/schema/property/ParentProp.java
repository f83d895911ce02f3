// Stand-in for the host platform (its other module, fi.bd): ParentProp, written from its callers.
package kd.fi.bd.model.schema.property;

/** A container field (an entry or a panel) that other Props sit under. */
public class ParentProp extends Prop {
    public ParentProp(String entity, String key) {
        super(entity, key);
    }

    public ParentProp(ParentProp parent, String key) {
        super(parent, key);
    }
}
