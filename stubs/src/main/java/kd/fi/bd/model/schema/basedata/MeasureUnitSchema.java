// Stand-in for the host platform (its other module, fi.bd): MeasureUnitSchema, written from its callers.
package kd.fi.bd.model.schema.basedata;


public class MeasureUnitSchema extends BaseDataWithCtrlStrategySchema {

    public MeasureUnitSchema() {
        super("bd_measureunits");
    }
}
