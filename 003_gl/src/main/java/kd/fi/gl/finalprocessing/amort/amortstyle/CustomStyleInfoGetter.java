/*
 * Computes amounts for the custom style, where each period's original amount is taken from the
 * custompolicies row for the current period and converted to local currency by the first target
 * account's rate.
 */
package kd.fi.gl.finalprocessing.amort.amortstyle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.util.VoucherAmortSchemeUtils;

/**
 * 自定义策略金额信息
 */
public class CustomStyleInfoGetter extends AbstractAmortInfoGetter {


    /**
     * 输出本位币，原币，原币汇率
     * @return
     */
    @Override
    public AmountInfo calAmountForNow() {

        // Matches on the current period id; only the first matching row counts.
        Optional<DynamicObject> row = schemeDyn.getDynamicObjectCollection("custompolicies").stream()
                .filter(v -> v.getLong("cperiod_id") == amortInfo.getCurPeriodId())
                .findFirst();
        BigDecimal oriAmount;
        if (row.isPresent()) {
            oriAmount = row.get().getBigDecimal("camount");
        } else {
            // A period with no custom row contributes an original amount of zero.
            oriAmount = BigDecimal.ZERO;
        }


        // 本次为结束期间时
        if (amortInfo.isLastPeriod()) {
            // Uses the run info's last-period flag, not this getter's own isLastPeriod; the local
            // amount is the unamortised remainder while the original amount still comes from the
            // row.
            BigDecimal locAmount = schemeDyn.getBigDecimal("totalamount").subtract(schemeDyn.getBigDecimal("amortamount"));
            return new AmountInfo.Builder().oriAmount(oriAmount).locAmount(locAmount).build();
        }


        // Only the first target account's rate is read, so the list must be non-empty.
        BigDecimal rate = schemeDyn.getDynamicObjectCollection("targetaccounts").get(0).getBigDecimal("rate");


        // Local amount is original times rate, e.g. 200 at rate 6.5 gives 1300, rounded half up to
        // the book's local scale.
        return new AmountInfo.Builder().oriAmount(oriAmount).rate(rate)
                .locAmount(oriAmount.multiply(rate).setScale(VoucherAmortSchemeUtils.getLocScale(schemeDyn), RoundingMode.HALF_UP)).build();
    }


}
