package kd.fi.gl.report.acaccountcheck;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bd.model.Context;
import kd.fi.gl.report.ACAccountCheckRightQueryRptOld;
import kd.fi.gl.report.subsidiary.DetailQuery;

/**
 * The account check detail: opening, voucher, period total and year total rows of the selected
 * assist values.
 */
public class ACAccountCheckDetailQuery implements DetailQuery<Object> {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj, Context context) {
        return new ACAccountCheckRightQueryRptOld(queryParam, selectedObj, context).query();
    }
}
