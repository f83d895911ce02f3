// Stand-in for the host platform (its other module, fi.bd): CurrencySchema, written from its callers.
package kd.fi.bd.model.schema.basedata;


public class CurrencySchema extends BaseDataWithCtrlStrategySchema {

    public CurrencySchema() {
        super("bd_currency");
    }
}
