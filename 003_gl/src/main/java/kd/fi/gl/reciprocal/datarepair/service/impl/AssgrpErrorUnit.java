package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;

/**
 * 维度有误: reciprocal account rows whose assist group differs from the one of their voucher entry.
 * Repair: back up, undo write-offs, delete and rebuild the records from the voucher.
 */
public class AssgrpErrorUnit extends AbstractDataCheckAndRepairService {

    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param) {
        List<Object> params = new ArrayList<>(3);
        String book = bookCondition("acct", getBook(param), params);
        return query("select" + ACCT_FIELDS + " from t_gl_acccurrent acct join t_gl_voucherentry ve on acct.fvchentryid = ve.fentryid"
                + " where acct.fassgrpid != ve.fassgrpid" + book, params);
    }

    @Override
    public String repairSelected(String checkType, List<Long> selectedIds) {
        return rebuildSelected(checkType, selectedIds, allOrgsParam(checkType));
    }
}
