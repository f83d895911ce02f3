// Stand-in for the host platform (its other module, fi.bd): AccountTableSchema, written from its callers.
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.property.ParentProp;
import kd.fi.bd.model.schema.property.Prop;

public class AccountTableSchema extends BaseDataWithCtrlStrategySchema {
    public static final AccountTableSchema instance = new AccountTableSchema();
    /** The common assist (common dimension) rows of the account table; key of row n is comassist + n. */
    public final ParentProp comAssistEntry = new ParentProp(entity, "comassistentry");
    public final Prop comAssistNumber = new Prop(comAssistEntry, "comassistnumber");
    public final Prop comAssistName = new Prop(comAssistEntry, "comassistname");
    /** 1: base data, 2: assistant data. */
    public final Prop valueSourceType = new Prop(comAssistEntry, "valuesourcetype");
    public final Prop valueSource = new Prop(comAssistEntry, "valuesource");
    public final Prop assistantValueSource = new Prop(comAssistEntry, "assistantvaluesource");
    public final Prop isRequired = new Prop(comAssistEntry, "isrequired");
    public final Prop isBalanced = new Prop(comAssistEntry, "isbalance");

    public AccountTableSchema() {
        super("bd_accounttable");
    }
}
