// Stand-in for the host platform (its other module, fi.bd): BookTypeSchema, written from its callers.
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.property.Prop;

public class BookTypeSchema extends BaseDataWithCtrlStrategySchema {
    public final Prop accountType = new Prop(entity, "accounttype");

    public BookTypeSchema() {
        super("bd_accountbookstype");
    }
}
