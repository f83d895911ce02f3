package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;

/**
 * 无凭证分录: voucher-generated reciprocal account rows whose voucher entry no longer exists. Repair:
 * back up, undo write-offs, delete (the voucher, if any, rebuilds its records).
 */
public class NoVchEntryCheckAndRepairUnit extends AbstractDataCheckAndRepairService {

    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param) {
        List<Object> params = new ArrayList<>(3);
        String book = bookCondition("acct", getBook(param), params);
        return query("select" + ACCT_FIELDS + " from t_gl_acccurrent acct left join t_gl_voucherentry ve on acct.fvchentryid = ve.fentryid"
                + " where acct.fvchentryid != 0 and ve.fentryid is null" + book, params);
    }

    @Override
    public String repairSelected(String checkType, List<Long> selectedIds) {
        return rebuildSelected(checkType, selectedIds, allOrgsParam(checkType));
    }
}
