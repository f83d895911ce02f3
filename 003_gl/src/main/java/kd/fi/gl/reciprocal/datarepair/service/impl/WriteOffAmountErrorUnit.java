package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;

/**
 * 核销金额有误: reciprocal account rows whose written-off amount (amount minus open amount) differs from
 * the sum of their write-off logs. Repair: recompute the open amounts and the status from the logs.
 */
public class WriteOffAmountErrorUnit extends AbstractDataCheckAndRepairService {

    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param) {
        List<Object> params = new ArrayList<>(3);
        String book = bookCondition("acct", getBook(param), params);
        return query("select" + ACCT_FIELDS + " from t_gl_acccurrent acct left join " + LOG_SUM + " w on w.fid = acct.fid"
                + " where (abs(acct.famount - acct.famountbal) != coalesce(w.wl, 0) or abs(acct.famountfor - acct.famountbalfor) != coalesce(w.wf, 0))" + book, params);
    }

    @Override
    public String repairSelected(String checkType, List<Long> selectedIds) {
        return repairAmounts(checkType, selectedIds, allOrgsParam(checkType), true);
    }
}
