// Stand-in for the host platform (its other module, fi.bd): BillSchema, written from its callers.
package kd.fi.bd.model.schema;

public class BillSchema extends AbstractFormSchema {
    public BillSchema(String entity) {
        super(entity);
    }
}
