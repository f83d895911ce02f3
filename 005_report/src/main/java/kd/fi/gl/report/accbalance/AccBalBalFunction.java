/*
 * Turns each gl_balance row from AccBalBalSelector into output arrays laid out by
 * AccBalOutPutIndex and passes them to the collector. The constructor copies the period range, org
 * rate map and show-period flag from the query parameters. output emits one array for the whole
 * range, or in show-period mode one array per selected period, and outputData builds each of them.
 * The code treats a balance row as valid from its period up to, but not including, its endperiod,
 * and copies each amount block only when that span fits the requested range. AccBalInitBalFunction
 * also uses setRptAmount.
 */
package kd.fi.gl.report.accbalance;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.vo.RateBean;

public class AccBalBalFunction implements OutPutFunction {
    private AccBalBalSelector selector;
    private AccBalOutPutIndex outPutIndex;
    private Map<Long, RateBean> orgRateMap;
    private long startPeriod;
    private long endPeriod;
    private Set<Long> periods;
    private boolean isShowPeriod;

    public AccBalBalFunction(AccBalBalSelector accBalSelector) {
        AccBalReportQuery accBalQuery = accBalSelector.getReportQuery();
        selector = accBalSelector;
        outPutIndex = accBalQuery.getOutPutIndex();
        MulOrgQPRpt qpRpt = accBalQuery.getQueryParam();
        startPeriod = qpRpt.getStartPeriod();
        endPeriod = qpRpt.getEndPeriod();
        orgRateMap = qpRpt.getOrgRateMap();
        periods = qpRpt.getPeriods();
        isShowPeriod = qpRpt.isShowPeriod();
    }

    @Override
    public void output(Row row, ICollector collector) {
        // In show-period mode a row feeds every selected period at or after its own period, each
        // built as a one-period range. The period slot is overwritten with the selected period.
        if (isShowPeriod) {
            long period = row.getLong(selector.getPeriodIndex());
            List<Object[]> results = new ArrayList<>(periods.size());
            for (Long selectPeriod : periods) {
                if (selectPeriod >= period) {
                    Object[] result = outputData(row, selectPeriod, selectPeriod);
                    result[selector.getPeriodIndex()] = selectPeriod;
                    results.add(result);
                }
            }
            for (Object[] obj : results) {
                collector.collect(obj);
            }
        } else {
            Object[] result = outputData(row, startPeriod, endPeriod);
            collector.collect(result);
        }
    }

    private Object[] outputData(Row row, long startPeriod, long endPeriod) {
        // Slots not set below stay null. The selector's index arrays and the output index arrays
        // are parallel: entry i of one goes to entry i of the other.
        Object[] result = new Object[outPutIndex.getFieldCount()];
        /* output group field value */
        int[] opGrpIndexes = outPutIndex.getGroupIndexes();
        int[] ipGrpIndexes = selector.getGroupIndexes();
        for (int i = 0; i < opGrpIndexes.length; i ++) {
            result[opGrpIndexes[i]] = row.get(ipGrpIndexes[i]);
        }
        long period = row.getLong(selector.getPeriodIndex());
        long ePeriod = row.getLong(selector.getEndPeriodIndex());
        /* output other field value */
        int[] beginIndexes = selector.getBeginIndexes();
        int[] debitIndexes = selector.getDebitIndexes();
        int[] creditIndexes = selector.getCreditIndexes();
        int[] endIndexes = selector.getEndIndexes();
        int[] yearDebitIndexes = selector.getYearDebitIndexes();
        int[] yearCreditIndexes = selector.getYearCreditIndexes();

        int[] opBeginDebitIndexes = outPutIndex.getBeginDebitIndexes();
        /* output beginDebit value */
        if (period == startPeriod) {
            copyValue(result, row, opBeginDebitIndexes, beginIndexes);
        } else if (period < startPeriod && ePeriod > startPeriod) {
            copyValue(result, row, opBeginDebitIndexes, endIndexes);
        }

        /* output debit and credit value */
        int[] opDebitIndexes = outPutIndex.getDebitIndexes();
        int[] opCreditIndexes = outPutIndex.getCreditIndexes();
        // Movements count only for rows starting inside the range, because the query already drops
        // rows after endPeriod.
        if (period >= startPeriod) {
            copyValue(result, row, opDebitIndexes, debitIndexes);
            copyValue(result, row, opCreditIndexes, creditIndexes);
        }

        /* output year sum value */
        int[] opYearDebitIndexes = outPutIndex.getYearDebitIndexes();
        int[] opYearCreditIndexes = outPutIndex.getYearCreditIndexes();
        // endPeriod / YEAR_PERIOD_L * YEAR_PERIOD_L gives the year start of endPeriod
        if (ePeriod > endPeriod && period <= endPeriod && period > endPeriod / GLUtil.YEAR_PERIOD_L * GLUtil.YEAR_PERIOD_L) {
            copyValue(result, row, opYearDebitIndexes, yearDebitIndexes);
            copyValue(result, row, opYearCreditIndexes, yearCreditIndexes);
        }

        /* output endDebit value */
        int[] opEndDebitIndexes = outPutIndex.getEndDebitIndexes();
        // Closing balance takes the end amounts of the row whose span contains endPeriod.
        if (period <= endPeriod && ePeriod > endPeriod) {
            copyValue(result, row, opEndDebitIndexes, endIndexes);
        }

        /* output count value */
        int countIndex = outPutIndex.getCountIndex();
        // countIndex is -1 when the output has no count column.
        if (countIndex != -1 && period >= startPeriod && period <= endPeriod) {
            result[countIndex] = row.get(selector.getCountIndex());
        }

        /*output yBDebit */
        int[] opYearBDebitIndexes = outPutIndex.getYearBDebitIndexes();
        // Year-opening balance is closing minus net year movement. For example, end 500, year
        // debit 300 and year credit 100 give 500 - 200 = 300. This step must run after the year
        // and end blocks.
        for (int i = 0; i < opYearBDebitIndexes.length; i ++) {
            Object yearDebit = RptUtil.subtract(result[opYearDebitIndexes[i]], result[opYearCreditIndexes[i]]);
            result[opYearBDebitIndexes[i]] = RptUtil.subtract(result[opEndDebitIndexes[i]], yearDebit);
        }


        Map<Integer, Integer> rptLocalIndexMap = outPutIndex.getRptLocalIndexMap();
        setRptAmount(row, result, rptLocalIndexMap, orgRateMap, selector.getOrgIndex());
        return result;
    }

    /**
     * Each map entry pairs a report-currency slot (key) with a local slot (value). The local value
     * is converted with the rate of the row's org: a direct rate multiplies, any other rate
     * divides and rounds HALF_UP to the rate's precision. For example, local 100 at rate 4 gives
     * 400 when direct, or 25.00 at precision 2 otherwise. A missing rate writes zero, and a null
     * local value counts as zero.
     */
    static void setRptAmount(Row row, Object[] result, Map<Integer, Integer> rptLocalIndexMap, Map<Long, RateBean> orgRateMap, int orgIndex) {
        for (Map.Entry<Integer, Integer> entry : rptLocalIndexMap.entrySet()) {
            RateBean rate = orgRateMap.get(row.getLong(orgIndex));
            if (rate == null) {
                result[entry.getKey()] = BigDecimal.ZERO;
                continue;
            }
            Object localVal = result[entry.getValue()];
            BigDecimal localB = localVal == null ? BigDecimal.ZERO : (BigDecimal)localVal;
            result[entry.getKey()] = rate.isDirect() ? localB.multiply(rate.getRateVal()) : localB.divide(rate.getRateVal(), rate.getPrecision(), RoundingMode.HALF_UP);
        }
    }
    /**
     * copy value
     */
    private void copyValue(Object[] result, Row row, int[] opIndexes, int[] ipIndexes) {
        for (int i = 0; i < opIndexes.length; i ++) {
            result[opIndexes[i]] = row.get(ipIndexes[i]);
        }
    }
}
