package kd.fi.gl.finalprocessing.operateservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.gl.common.VoucherInfo;

/**
 * 损益结转生成的凭证及其待结转到本年利润的汇总：按损益类型分开生成时收入类、费用类各一张，否则共用一张
 */
public class VoucherInfoDTO {

    /**
     * A voucher being built and its sums (by currency and assist key) to carry to the profit account.
     */
    public static class VoucherInfoAndPLSum {
        public VoucherInfo voucherInfo;
        public final Map<String, HashMap<String, BigDecimal>> plSumMap = new HashMap<>(16);

        VoucherInfoAndPLSum(VoucherInfo voucherInfo) {
            this.voucherInfo = voucherInfo;
        }
    }

    private VoucherInfoAndPLSum credit;
    private VoucherInfoAndPLSum debit;

    /**
     * With byPl the income (credit) and expense (debit) balances go to separate vouchers, the
     * second a copy of the voucher head (in merge mode with the same id).
     */
    public void initVoucherInfoAndPLSums(boolean byPl, VoucherInfo voucherInfo, boolean isMerge) {
        credit = new VoucherInfoAndPLSum(voucherInfo);
        if (byPl) {
            VoucherInfo copy = voucherInfo.copy();
            if (isMerge) {
                copy.setPK(voucherInfo.getPK());
            }
            debit = new VoucherInfoAndPLSum(copy);
        } else {
            debit = credit;
        }
    }

    public VoucherInfoAndPLSum getVoucherInfoAndPLSum(boolean isCreDC) {
        return isCreDC ? credit : debit;
    }

    public List<VoucherInfoAndPLSum> getVoucherInfoAndPLSumList() {
        List<VoucherInfoAndPLSum> list = new ArrayList<>(2);
        list.add(credit);
        if (debit != credit) {
            list.add(debit);
        }
        return list;
    }

    public int getPLSumSize() {
        int size = 0;
        for (VoucherInfoAndPLSum sum : getVoucherInfoAndPLSumList()) {
            for (HashMap<String, BigDecimal> values : sum.plSumMap.values()) {
                size += values.size();
            }
        }
        return size;
    }

    /**
     * After a batch of the voucher's entries has been saved, continues with an empty copy of
     * its head (same id) in place of it.
     */
    public VoucherInfo resetVoucherInfo(VoucherInfo voucherInfo) {
        VoucherInfo fresh = voucherInfo.copy();
        fresh.setPK(voucherInfo.getPK());
        for (VoucherInfoAndPLSum sum : getVoucherInfoAndPLSumList()) {
            if (sum.voucherInfo == voucherInfo) {
                sum.voucherInfo = fresh;
            }
        }
        return fresh;
    }
}
