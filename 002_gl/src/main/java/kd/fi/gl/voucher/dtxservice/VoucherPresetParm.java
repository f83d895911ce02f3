/*
 * Holds the input for cash flow presetting after save: the vouchers to process, each voucher's org
 * and each voucher's cash flow item ids. It implements Serializable. The constructor keeps the
 * given collections themselves rather than copies, so later changes by the caller show through the
 * getters.
 */
package kd.fi.gl.voucher.dtxservice;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * 凭证保存后现金流量预置参数：凭证、凭证所属组织、凭证分录的现金流量项目
 */
public class VoucherPresetParm implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Set<Long> voucherIds;
    /**
     * Voucher id to the id of its org.
     */
    private final Map<Long, Long> vId2orgId;
    /**
     * Voucher id to the cash flow item ids of its entries; CashFlowPresetService copies this map
     * and overwrites the sets of the vouchers it loads.
     */
    private final Map<Long, Set<Long>> voucher2Cashflow;

    public VoucherPresetParm(Set<Long> voucherIds, Map<Long, Long> vId2orgId, Map<Long, Set<Long>> voucher2Cashflow) {
        this.voucherIds = voucherIds;
        this.vId2orgId = vId2orgId;
        this.voucher2Cashflow = voucher2Cashflow;
    }

    public Set<Long> getVoucherIds() {
        return voucherIds;
    }

    public Map<Long, Long> getvId2orgId() {
        return vId2orgId;
    }

    public Map<Long, Set<Long>> getVoucher2Cashflow() {
        return voucher2Cashflow;
    }

    @Override
    public String toString() {
        // Leaves out voucher2Cashflow.
        return "VoucherPresetParm{voucherIds=" + voucherIds + ", vId2orgId=" + vId2orgId + "}";
    }
}
