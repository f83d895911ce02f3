// Stand-in for the host platform (its other module, fi.bd): AssistantDataDetailSchema, written from its callers.
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.property.Prop;

public class AssistantDataDetailSchema extends BaseDataWithCtrlStrategySchema {
    public static final AssistantDataDetailSchema INSTANCE = new AssistantDataDetailSchema();
    public final Prop group = new Prop(entity, "group");

    public AssistantDataDetailSchema() {
        super("bos_assistantdata_detail");
    }
}
