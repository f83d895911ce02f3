/*
 * Works out amortisation amounts for one scheme record and one generation run. build must be
 * called first to set the scheme record and run info. The base class spreads a fixed per-period
 * local amount, takes the remainder on the last period, and derives the original-currency amount
 * in proportion to the totals. Style subclasses replace parts of this.
 */
package kd.fi.gl.finalprocessing.amort.amortstyle;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.finalprocessing.info.AmortGenVchInfo;
import kd.fi.gl.util.VoucherAmortSchemeUtils;

public abstract class AbstractAmortInfoGetter implements IAmortInfoGetter {

    /**
     * Both stay null until build is called; every calculation dereferences them.
     */
    protected DynamicObject schemeDyn;
    protected AmortGenVchInfo amortInfo;

    /**
     * 当期分摊的金额
     *
     * @return
     */
    @Override
    public AmountInfo calAmountForNow() {
        // 分摊总金额
        BigDecimal locAmountForTotal = schemeDyn.getBigDecimal("totalamount");
        // 本次为结束期间时
        if (isLastPeriod()) {
            // The last period takes the remainder, e.g. total 1000 and already amortised 900 give
            // 100, which absorbs rounding; no original amount is set on this path.
            BigDecimal amortAmountVal = schemeDyn.getBigDecimal("amortamount");
            // 当期本位币金额
            return new AmountInfo.Builder().locAmount(locAmountForTotal.subtract(amortAmountVal)).build();
        }
        // 每期分摊金额
        BigDecimal locAmountForNow = schemeDyn.getBigDecimal("periodamortamount");

        // Other periods use the stored per-period amount, with its original-currency share derived
        // from it.
        return new AmountInfo.Builder().locAmount(locAmountForNow)
                .oriAmount(calOriAmountForNow(locAmountForNow)).build();
    }

    /**
     * 分摊总金额
     *
     * @return
     */
    @Override
    public AmountInfo calAmountForTotal() {
        // Sums planamount over the target rows; with no rows, Optional.get throws
        // NoSuchElementException.
        BigDecimal oriTotal = amortInfo.getTargetEntry().stream()
                .map(targetRow -> targetRow.getBigDecimal("planamount"))
                .reduce(BigDecimal::add).get();
        return new AmountInfo.Builder().oriAmount(oriTotal).locAmount(schemeDyn.getBigDecimal("totalamount")).build();
    }

    public BigDecimal calOriAmountForNow(BigDecimal locAmountForNow) {
        BigDecimal locAmountForTotal = schemeDyn.getBigDecimal("totalamount");
        BigDecimal oriAmountForTotal = this.amortInfo.getAmountForTotal().getOriAmount();
        int oriScale = amortInfo.getTargetEntry().stream()
                .map(x -> x.getInt("targetcurrency.amtprecision")).min(Integer::compareTo).get();
        // Proportional share, e.g. original total 500, local total 1000, local now 100 gives 50 at
        // the smallest currency precision among targets, rounded half up; a zero local total makes
        // divide throw ArithmeticException.
        return oriAmountForTotal.multiply(locAmountForNow).divide(locAmountForTotal,
                oriScale, RoundingMode.HALF_UP);
    }

    /**
     * 获取结束期间Id
     *
     * @return
     */
    public Long getEndPeriodId() {
        DynamicObject startDyn = schemeDyn.getDynamicObject("startperiod");
        // 摊销期间
        int planCount = schemeDyn.getInt("planperiod");
        // 已摊销期间
        int amortCount = schemeDyn.getInt("amortperiod");

        // Counts forward from the start period by planned plus already amortised periods to find
        // the last period id.
        return VoucherAmortSchemeUtils.getMaxPeriodIdByCount(startDyn.getLong("id"), planCount + amortCount, "0");
    }

    @Override
    public boolean isLastPeriod() {
        // Compared with equals on Long, so the current period id must be set for the result to be
        // true.
        return getEndPeriodId().equals(amortInfo.getCurPeriodId());
    }

    /**
     * 每期（或当期）分摊金额：期初单次分摊的金额
     *
     * @return 当期本位币金额
     */
    public BigDecimal getAmountForPerPeriod() {
        return schemeDyn.getBigDecimal("periodamortamount");
    }

    public AbstractAmortInfoGetter(){}

    /**
     * Returns this so a factory-made getter can be configured and used in one chain.
     */
    public AbstractAmortInfoGetter build(DynamicObject schemeDyn, AmortGenVchInfo amortInfo) {
        this.schemeDyn = schemeDyn;
        this.amortInfo = amortInfo;
        return this;
    }

}
