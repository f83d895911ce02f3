// Stand-in for the host platform (its other module, fi.bd): OrgSchema, written from its callers.
package kd.fi.bd.model.schema.basedata;


public class OrgSchema extends BaseDataWithCtrlStrategySchema {

    public OrgSchema() {
        super("bos_org");
    }
}
