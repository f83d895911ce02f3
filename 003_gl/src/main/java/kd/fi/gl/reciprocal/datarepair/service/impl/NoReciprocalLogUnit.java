package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;

/**
 * 没有对应核销日志: reciprocal account rows marked written off (status "1" or "2") that no write-off log
 * refers to. Repair: reopen them (open amount = amount, status "0").
 */
public class NoReciprocalLogUnit extends AbstractDataCheckAndRepairService {

    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param) {
        List<Object> params = new ArrayList<>(3);
        String book = bookCondition("acct", getBook(param), params);
        return query("select" + ACCT_FIELDS + " from t_gl_acccurrent acct where acct.fstatus in ('1', '2') and not exists (select 1 from t_gl_reciprocal_log l"
                + " where l.fbuyerentryid = acct.fid or l.fwriteoffentryid = acct.fid)" + book, params);
    }

    @Override
    public String repairSelected(String checkType, List<Long> selectedIds) {
        return repairAmounts(checkType, selectedIds, allOrgsParam(checkType), true);
    }
}
