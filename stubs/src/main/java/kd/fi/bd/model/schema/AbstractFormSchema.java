// Stand-in for the host platform (its other module, fi.bd): AbstractFormSchema, written from its callers.
package kd.fi.bd.model.schema;

/** The fields of one form or entity, as Props; entity is the form/entity number. */
public abstract class AbstractFormSchema {
    public final String entity;

    protected AbstractFormSchema(String entity) {
        this.entity = entity;
    }
}
