// Stand-in for the host platform (its other module, fi.bd): PeriodSchema, written from its callers.
package kd.fi.bd.model.schema.basedata;


public class PeriodSchema extends BaseDataWithCtrlStrategySchema {

    public PeriodSchema() {
        super("bd_period");
    }
}
