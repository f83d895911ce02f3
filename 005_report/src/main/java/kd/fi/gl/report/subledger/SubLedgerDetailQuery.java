package kd.fi.gl.report.subledger;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bd.model.Context;
import kd.fi.gl.report.subsidiary.DetailQuery;

/**
 * The sub-ledger detail of the selected account(s): opening, voucher, daily, period and year rows.
 * The total rows stay in the detail, which the context tells the plug-in.
 */
public class SubLedgerDetailQuery implements DetailQuery<Object> {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj, Context context) {
        DataSet ds = new SubLedgerQueryRpt(queryParam, selectedObj).query();
        context.registerContext("totalRowRemoved", Boolean.FALSE);
        return ds;
    }
}
