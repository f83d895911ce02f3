package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;

/**
 * 往来账记录重复: live reciprocal account rows of a voucher entry that has more than one live row.
 * Repair: back up, undo write-offs, delete the entry's rows and rebuild one from the voucher.
 */
public class AcccurrentDuplicateUnit extends AbstractDataCheckAndRepairService {

    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param) {
        List<Object> params = new ArrayList<>(5);
        // rows closed by an account version change are history, not duplicates
        params.add(BalanceTransferUtils.getEndDate());
        params.add(BalanceTransferUtils.getEndDate());
        String book = bookCondition("acct", getBook(param), params);
        return query("select" + ACCT_FIELDS + " from t_gl_acccurrent acct join (select fvchentryid from t_gl_acccurrent"
                + " where fvchentryid != 0 and funeffectivedate = ? group by fvchentryid having count(fid) > 1) dup"
                + " on acct.fvchentryid = dup.fvchentryid where acct.funeffectivedate = ?" + book, params);
    }

    @Override
    public String repairSelected(String checkType, List<Long> selectedIds) {
        return rebuildSelected(checkType, selectedIds, allOrgsParam(checkType));
    }
}
