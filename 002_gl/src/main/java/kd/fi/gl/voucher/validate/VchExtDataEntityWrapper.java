/*
 * Wraps one voucher's extended data entity for batch validation. It builds a VchDynWrapper over
 * the voucher header once, in the constructor, and holds a VoucherEntriesSummary that callers can
 * replace through the setter. The org, book type, period, booked date and source type read from
 * that header drive the derived lookups: the current-period account table, whether cash flow is
 * designated in local currency, and whether the voucher comes from ending processing.
 */
package kd.fi.gl.voucher.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.util.VoucherEntriesSummary;
import kd.fi.gl.validate.bigdata.ExtDataEntityWrapper;
import kd.fi.gl.common.VoucherSourceType;
import kd.fi.bd.util.CashflowLocalSetUtil;

/**
 * 凭证数据包包装：组织、科目表（公共维度）、分录汇总、本位币指定现金流量等
 */
public class VchExtDataEntityWrapper extends ExtDataEntityWrapper {

    private final VchDynWrapper vchDynWrapper;
    /**
     * Starts as a fresh, empty summary, so the getter returns null only if a caller has set null.
     */
    private VoucherEntriesSummary voucherEntriesSummary = new VoucherEntriesSummary();

    public VchExtDataEntityWrapper(ExtendedDataEntity extendedDataEntity) {
        super(extendedDataEntity);
        this.vchDynWrapper = new VchDynWrapper(extendedDataEntity.getDataEntity());
    }

    public VchDynWrapper getVchDynWrapper() {
        return vchDynWrapper;
    }

    public long getOrgId() {
        return vchDynWrapper.getLong("org_id");
    }

    public ComAssistTable getAccountTable() {
        long bookTypeId = vchDynWrapper.getLong("booktype_id");
        // Each call resolves the table id from the org, book type and voucher period, then fetches
        // the table; nothing is cached here, so repeated calls repeat the lookup.
        return ComAssistTable.get(AccSysUtil.getCurPeriodAccountTableId(getOrgId(), bookTypeId, vchDynWrapper.getPeriodId()));
    }

    /**
     * The voucher's entry summary (totals, account kinds, cash flow designation); empty until the
     * entries have been summed into it.
     */
    public VoucherEntriesSummary getVoucherEntriesSummary() {
        return voucherEntriesSummary;
    }

    public void setVoucherEntriesSummary(VoucherEntriesSummary voucherEntriesSummary) {
        this.voucherEntriesSummary = voucherEntriesSummary;
    }

    public boolean isLocalSet() {
        // The answer depends on both the org and the voucher's booked date, so two vouchers of one
        // org can differ.
        return CashflowLocalSetUtil.isLocalSetThread(getOrgId(), vchDynWrapper.getDate("bookeddate"));
    }

    /**
     * Vouchers from final processing (carry-over, amortisation...).
     */
    public boolean isFinalProcessVch() {
        return VoucherSourceType.fromEndingProcess(vchDynWrapper.getSourceType());
    }

    /**
     * Amounts need not be entered on reversal and final processing vouchers.
     */
    public boolean isAmountNonMustInput() {
        return vchDynWrapper.isReverse() || isFinalProcessVch();
    }
}
