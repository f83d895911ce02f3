/*
 * Computes amounts for date-based amortisation, where each period's share scales with the
 * amortisation period portion that falls in it and the last period is the one containing the
 * scheme end date.
 */
package kd.fi.gl.finalprocessing.amort.amortstyle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.VoucherAmortSchemeUtils;

/**
 * 按日算分摊金额
 */
public class DateStyleInfoGetter extends AbstractAmortInfoGetter {

    @Override
    public AmountInfo calAmountForNow() {
        // 本次为结束期间时
        if (isLastPeriod()) {
            // Last period takes the remainder of the total, the same rule as the base class.
            BigDecimal total = schemeDyn.getBigDecimal("totalamount");
            BigDecimal amortAmountVal = schemeDyn.getBigDecimal("amortamount");
            // 当期本位币金额
            return new AmountInfo.Builder().locAmount(total.subtract(amortAmountVal)).build();
        }
        Long bookTypeId = schemeDyn.getLong("accountbooks.id");
        Date dateBegin = schemeDyn.getDate("begindate");
        Date dateEnd = schemeDyn.getDate("enddate");
        // Asks the utility for the current period's portion of the amortisation, from
        // organisation, book, begin and end dates, planned periods and current period.
        BigDecimal curAmortperiod =
                VoucherAmortSchemeUtils.queryCurPeriodAmortPeriod(amortInfo.getOrgId(), bookTypeId, dateBegin, dateEnd, schemeDyn.getBigDecimal("planperiod"), amortInfo.getCurPeriodId());
        // Per-period amount times that portion, e.g. 300 times 0.5 gives 150 at the local scale;
        // the original amount then follows proportionally.
        BigDecimal locAmountFowNow = getAmountForPerPeriod()
                .multiply(curAmortperiod).setScale(VoucherAmortSchemeUtils.getLocScale(schemeDyn), RoundingMode.HALF_UP);
        return new AmountInfo.Builder().locAmount(locAmountFowNow)
                .oriAmount(calOriAmountForNow(locAmountFowNow)).build();
    }

    @Override
    public Long getEndPeriodId() {
        Date dateEnd = schemeDyn.getDate("enddate");
        // The end period is found from the end date and the book's period type instead of counting
        // from the start period.
        DynamicObject endPeriod = GLUtil.getPeriodByDate(dateEnd, amortInfo.getAccountBookInfo().getPeriodTypeId());
        return endPeriod.getLong("id");
    }
}
