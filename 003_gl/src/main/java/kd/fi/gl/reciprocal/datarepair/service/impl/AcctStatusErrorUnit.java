package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;

/**
 * 状态有误: reciprocal account rows whose write-off status does not fit their open amount ("0" not written
 * off: open = amount; "2" done: open 0; "1" partly: in between). Repair: set the status from the open amount.
 */
public class AcctStatusErrorUnit extends AbstractDataCheckAndRepairService {

    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param) {
        List<Object> params = new ArrayList<>(3);
        String book = bookCondition("acct", getBook(param), params);
        return query("select" + ACCT_FIELDS + " from t_gl_acccurrent acct where ((acct.fstatus = '0' and acct.famountbalfor != acct.famountfor)"
                + " or (acct.fstatus = '2' and acct.famountbalfor != 0) or (acct.fstatus = '1' and (acct.famountbalfor = 0 or acct.famountbalfor = acct.famountfor))"
                + " or acct.fstatus not in ('0', '1', '2'))" + book, params);
    }

    @Override
    public String repairSelected(String checkType, List<Long> selectedIds) {
        return repairAmounts(checkType, selectedIds, allOrgsParam(checkType), false);
    }
}
