// Stand-in for the host platform (its other module, fi.bd): AccountSchema, written from its callers.
package kd.fi.bd.model.schema.basedata;


public class AccountSchema extends BaseDataWithCtrlStrategySchema {

    public AccountSchema() {
        super("bd_accountview");
    }
}
