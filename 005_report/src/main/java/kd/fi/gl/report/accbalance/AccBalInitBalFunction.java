/*
 * Produces account balance output rows from initial-balance rows read by AccBalInitBalSelector,
 * combining their year-profit and year amount columns into opening, closing and year figures. For
 * each row, output builds one array, fills report-currency slots through
 * AccBalBalFunction.setRptAmount and collects it. The constructor looks up each org's year profit
 * account once. When the row's org has such an account among the report's accounts, a second array
 * is collected under that account, with amounts negated and year debit and credit swapped.
 */
package kd.fi.gl.report.accbalance;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.vo.RateBean;

public class AccBalInitBalFunction implements OutPutFunction {
    private AccBalInitBalSelector selector;
    private AccBalOutPutIndex opIndex;
    private Map<Long, RateBean> orgRateMap;
    private long startPeriod;
    private long endPeriod;
    private MulOrgQPRpt qpRpt;
    /**
     * Maps an org to the master id of its year profit account. Orgs without one, or whose account
     * is outside the report, are absent.
     */
    private Map<Long, Long> orgAccMap;

    public AccBalInitBalFunction(AccBalInitBalSelector selector) {
        this.selector = selector;
        AccBalReportQuery reportQuery = selector.getReportQuery();
        this.opIndex = reportQuery.getOutPutIndex();
        this.qpRpt = reportQuery.getQueryParam();
        this.orgRateMap = qpRpt.getRateMap();
        startPeriod = qpRpt.getStartPeriod();
        endPeriod = qpRpt.getEndPeriod();
        this.orgAccMap = getOrgProfitAccMap();
    }

    /**
     * 获取本年利润科目 用于产生年度本年利润科目 的反向数据
     * @return org -> year profit account masterid
     */
    private Map<Long, Long> getOrgProfitAccMap() {
        Set<Object> masteridSet = selector.getReportQuery().getMasterIdMap().keySet();
        Map<Long, Long> result = new HashMap<>();

        Set<Long> filteredChildOrg = qpRpt.getFilteredChildOrg();
        QFilter[] filters = new QFilter[]{new QFilter("org", "in", filteredChildOrg)};
        // Results are ordered by billno, and putIfAbsent keeps the first program per org.
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_transplprogram", "org,yearprofitacct.masterid masterid", filters, "billno")) {
            for (Row d : ds) {
                long masterid = d.getLong("masterid");
                result.putIfAbsent(d.getLong("org"), masterid);
            }
        }
        // Drops accounts that are not among the report's master ids, so no reversed row is
        // produced for those orgs.
        result = result.entrySet().stream().filter(x -> masteridSet.contains(x.getValue())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        return result;
    }

    @Override
    public void output(Row row, ICollector collector) {
        Object[] result = new Object[opIndex.getFieldCount()];
        /* output group field */
        int[] groupIndexes = selector.getGroupIndexes();
        int[] opGrpIndexes = opIndex.getGroupIndexes();
        for (int i = 0; i < opGrpIndexes.length; i ++) {
            result[opGrpIndexes[i]] = row.get(groupIndexes[i]);
        }
        result[opIndex.getAccountIndex()] = row.getLong(selector.getAccountIndex());
        /* output count filed */
        int countIndex = opIndex.getCountIndex();
        if (countIndex != -1) {
            // Count is set to zero here rather than read from the row.
            result[countIndex] = 0;
        }
        /* output year sum field */
        int[] opYearDebitIndexes = opIndex.getYearDebitIndexes();
        int[] opYearCreditIndexes = opIndex.getYearCreditIndexes();
        int[] beginDebitIndexes = opIndex.getBeginDebitIndexes();
        int[] endDebitIndexes = opIndex.getEndDebitIndexes();
        int[] yearProfitDebitIndexes = selector.getYearProfitDebitIndexes();
        int[] yearProfitCreditIndexes = selector.getYearProfitCreditIndexes();
        int[] yearDebitIndexes = selector.getYearDebitIndexes();
        int[] yearCreditIndexes = selector.getYearCreditIndexes();
        int length = opYearCreditIndexes.length;
        for (int i = 0; i < length; i ++) {
            // Net figures per type: the year-profit amount minus the year amount, for debit and
            // credit separately.
            BigDecimal debitVal = row.getBigDecimal(yearProfitDebitIndexes[i]).subtract(row.getBigDecimal(yearDebitIndexes[i]));
            BigDecimal creditVal = row.getBigDecimal(yearProfitCreditIndexes[i]).subtract(row.getBigDecimal(yearCreditIndexes[i]));
            /* 如果起止期间属于同一年，那么年合计就是实际本年合计 */
            if ( startPeriod / GLUtil.YEAR_PERIOD_L == endPeriod / GLUtil.YEAR_PERIOD_L) {
                result[opYearDebitIndexes[i]] = debitVal;
                result[opYearCreditIndexes[i]] = creditVal;
            }

            // Opening and closing balances are both debit minus credit; for example, 300 and 100
            // give 200 in both slots. When the range spans years, the year slots stay null.
            result[beginDebitIndexes[i]] = RptUtil.subtract(debitVal, creditVal);
            result[endDebitIndexes[i]] = result[beginDebitIndexes[i]];
        }

        /*output yBDebit */
        int[] opYearBDebitIndexes = opIndex.getYearBDebitIndexes();
        // Closing minus net year movement; with the numbers above in one year, 200 - (300 - 100) =
        // 0.
        for (int i = 0; i < length; i ++) {
            Object year = RptUtil.subtract(result[opYearDebitIndexes[i]], result[opYearCreditIndexes[i]]);
            result[opYearBDebitIndexes[i]] = RptUtil.subtract(result[endDebitIndexes[i]], year);
        }
        Map<Integer, Integer> rptLocalIndexMap = opIndex.getRptLocalIndexMap();
        int orgIndex = selector.getOrgIndex();
        AccBalBalFunction.setRptAmount(row, result, rptLocalIndexMap, orgRateMap, orgIndex);

        collector.collect(result);
        /* 组织设置了本年利润科目时 要把本年利润科目 反向再返回一行结果 借贷金额翻转 */
        Long org = row.getLong(orgIndex);
        Long profitAcc = orgAccMap.get(org);
        // An account id of 0 is treated as no profit account.
        if (profitAcc == null || profitAcc == 0) {
            return;
        }
        Set<Integer> rptIdxs = rptLocalIndexMap.keySet();
        // Lists the slots to negate: every amount slot plus all report-currency slots.
        List<int[]> ints = Arrays.asList(opYearDebitIndexes, opYearCreditIndexes, beginDebitIndexes, endDebitIndexes, opYearBDebitIndexes);
        List<Integer> idxList = ints.stream().flatMap(x -> Arrays.stream(x).boxed()).collect(Collectors.toList());
        idxList.addAll(rptIdxs);
        // Year debit and credit are then swapped using the original values, which overwrites their
        // negation. For example, 300/100 becomes 100/300, while opening 200 becomes -200.
        Object[] reverse = copyReverse(result, idxList);
        for (int i = 0; i < length; i ++) {
            reverse[opYearDebitIndexes[i]] = result[opYearCreditIndexes[i]];
            reverse[opYearCreditIndexes[i]] = result[opYearDebitIndexes[i]];
        }
        reverse[opIndex.getAccountIndex()] = profitAcc;
        collector.collect(reverse);
    }

    /**
     * Copies source, replacing each listed slot with zero minus its value; other slots keep the
     * same object references.
     */
    private Object[] copyReverse(Object[] source, List<Integer> idxList) {
        Object[] result = new Object[source.length];
        for (int i = 0; i < source.length; i ++) {
            if (idxList.contains(i)) {
                result[i] = RptUtil.subtract(BigDecimal.ZERO, source[i]);
            } else {
                result[i] = source[i];
            }
        }
        return result;
    }
}
