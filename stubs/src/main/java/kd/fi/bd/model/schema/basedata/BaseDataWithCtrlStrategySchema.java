// Stand-in for the host platform (its other module, fi.bd): BaseDataWithCtrlStrategySchema, written from its callers.
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.AbstractFormSchema;
import kd.fi.bd.model.schema.property.Prop;

/** A base data entity with a control strategy (it has an id and a master id). */
public class BaseDataWithCtrlStrategySchema extends AbstractFormSchema {
    public final Prop id = new Prop(entity, "id");
    public final Prop masterID = new Prop(entity, "masterid");

    public BaseDataWithCtrlStrategySchema(String entity) {
        super(entity);
    }
}
