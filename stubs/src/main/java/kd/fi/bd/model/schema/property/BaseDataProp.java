// Stand-in for the host platform (its other module, fi.bd): BaseDataProp, written from its callers.
package kd.fi.bd.model.schema.property;

import kd.fi.bd.model.schema.AbstractFormSchema;

/** A field referencing base data described by schema T; toInnerProp reaches a field of the referenced data. */
public class BaseDataProp<T extends AbstractFormSchema> extends Prop {
    private final T schema;

    public BaseDataProp(T schema, String entity, String key) {
        super(entity, key);
        this.schema = schema;
    }

    public BaseDataProp(T schema, ParentProp parent, String key) {
        super(parent, key);
        this.schema = schema;
    }

    public T getSchema() {
        return schema;
    }

    /** Changes the key when a form stores this field under another name. */
    public BaseDataProp<T> overrideKey(String key) {
        this.key = key;
        return this;
    }

    public Prop toInnerProp(Prop inner) {
        BaseDataProp<T> self = this;
        return new Prop(entity, inner.key) {
            @Override
            public String toFullName() {
                return self.toFullName() + "." + inner.toFullName();
            }
        };
    }
}
