package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;

/**
 * 金额有误: reciprocal account rows whose amounts differ from their voucher entry (debit minus credit,
 * in original and local currency). Repair: back up, undo write-offs, delete and rebuild from the voucher.
 */
public class AmountErrorUnit extends AbstractDataCheckAndRepairService {

    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param) {
        List<Object> params = new ArrayList<>(3);
        String book = bookCondition("acct", getBook(param), params);
        return query("select" + ACCT_FIELDS + " from t_gl_acccurrent acct join t_gl_voucherentry ve on acct.fvchentryid = ve.fentryid"
                + " where (acct.famountfor != ve.foriginaldebit - ve.foriginalcredit or acct.famount != ve.flocaldebit - ve.flocalcredit)"
                + book, params);
    }

    @Override
    public String repairSelected(String checkType, List<Long> selectedIds) {
        return rebuildSelected(checkType, selectedIds, allOrgsParam(checkType));
    }
}
