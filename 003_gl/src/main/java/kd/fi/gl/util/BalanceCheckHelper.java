package kd.fi.gl.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.balance.CalculatorFactory;
import kd.fi.gl.balance.ICalculator;

/**
 * 余额数据巡检：账簿、本期余额、现金流量年累计、余额区间链
 */
public class BalanceCheckHelper {

    private static final String BOOK_FIELDS = "org,bookstype,curperiod,startperiod,basecurrency";

    /**
     * The account books (org, bookstype, curperiod, startperiod, basecurrency) of the orgs; all books when orgIds is null.
     */
    public static DynamicObjectCollection getAllBooks(Set<Long> orgIds) {
        QFilter filter = orgIds == null ? null : new QFilter("org", "in", orgIds);
        return QueryServiceHelper.query("gl_accountbook", BOOK_FIELDS, filter == null ? new QFilter[0] : filter.toArray(), "org");
    }

    /**
     * The books of the orgs; with no orgs, the books marked as business unit.
     */
    public static DynamicObjectCollection getBizBook(Set<Long> orgIds) {
        QFilter filter = orgIds == null || orgIds.isEmpty() ? new QFilter("isbizunit", "=", "1") : new QFilter("org", "in", orgIds);
        return QueryServiceHelper.query("gl_accountbook", BOOK_FIELDS, filter.toArray(), "org");
    }

    /**
     * The last period holding a voucher not in status 'A', but not before curPeriod.
     */
    public static long getMaxVchPeriodId(long orgId, long bookTypeId, long curPeriod) {
        long max = curPeriod;
        QFilter filter = new QFilter("org", "=", orgId).and("booktype", "=", bookTypeId).and("billstatus", "!=", "A");
        try (DataSet ds = QueryServiceHelper.queryDataSet(BalanceCheckHelper.class.getName(), "gl_voucher", "period", filter.toArray(), null)) {
            for (Row row : ds) {
                max = Math.max(max, row.getLong("period"));
            }
        }
        return max;
    }

    /**
     * Balance rows of the periods whose end does not equal begin + debit - credit (foreign or
     * local), one "bal-id:" item each.
     */
    public static List<String> checkBalPeriod(long orgId, long bookTypeId, long startPeriod, long endPeriod) {
        List<String> errs = new ArrayList<>();
        QFilter filter = new QFilter("org", "=", orgId).and("booktype", "=", bookTypeId)
                .and("period", ">=", startPeriod).and("period", "<=", endPeriod);
        try (DataSet ds = QueryServiceHelper.queryDataSet(BalanceCheckHelper.class.getName(), "gl_balance",
                "id,beginfor,debitfor,creditfor,endfor,beginlocal,debitlocal,creditlocal,endlocal", filter.toArray(), null)) {
            for (Row row : ds) {
                if (!isEndRight(row, "for") || !isEndRight(row, "local")) {
                    errs.add("bal-id:" + row.getLong("id") + ";");
                }
            }
        }
        return errs;
    }

    private static boolean isEndRight(Row row, String suffix) {
        BigDecimal end = nvl(row.getBigDecimal("begin" + suffix)).add(nvl(row.getBigDecimal("debit" + suffix)))
                .subtract(nvl(row.getBigDecimal("credit" + suffix)));
        return end.compareTo(nvl(row.getBigDecimal("end" + suffix))) == 0;
    }

    private static BigDecimal nvl(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    /**
     * Cash flow rows up to the current period (of the currency when currencyId is not 0) whose
     * year amount is not the previous row's year amount plus the amount (the amount alone in a
     * new year); the ids of those rows.
     */
    public static List<String> checkCfitemFlow(long orgId, long bookTypeId, long currencyId, long curPeriod) {
        List<String> errs = new ArrayList<>();
        QFilter filter = new QFilter("org", "=", orgId).and("booktype", "=", bookTypeId).and("period", "<=", curPeriod);
        if (currencyId != 0L) {
            filter.and("currency", "=", currencyId);
        }
        String lastKey = "";
        long prePeriod = 0L;
        BigDecimal preYear = BigDecimal.ZERO;
        try (DataSet ds = QueryServiceHelper.queryDataSet(BalanceCheckHelper.class.getName(), "gl_cashflow",
                "id,cfitem,assgrp,currency,period,amount,yearamount", filter.toArray(), "cfitem,assgrp,currency,period")) {
            for (Row row : ds) {
                String key = String.join("-", row.getString("cfitem"), row.getString("assgrp"), row.getString("currency"));
                long period = row.getLong("period");
                BigDecimal expect = nvl(row.getBigDecimal("amount"));
                if (key.equals(lastKey) && prePeriod / 10000 == period / 10000) {
                    expect = expect.add(preYear);
                }
                if (expect.compareTo(nvl(row.getBigDecimal("yearamount"))) != 0) {
                    errs.add(String.valueOf(row.getLong("id")));
                }
                lastKey = key;
                prePeriod = period;
                preYear = nvl(row.getBigDecimal("yearamount"));
            }
        }
        return errs;
    }

    /**
     * Keys org-booktype-account-comassist1-comassist2-assgrp-currency of the books whose balance
     * rows overlap (a row valid up to or past the next row's period); isDeal recalculates the
     * balance of the book from the first overlapping period.
     */
    public static List<String> getAcctBalErrData(DynamicObjectCollection books, boolean isDeal) {
        return getErrData(books, isDeal, "gl_balance", "account,comassist1,comassist2,assgrp,currency", "measureunit", false);
    }

    /**
     * Keys org-booktype-cfitem-assgrp of the books whose cash flow rows overlap; isDeal
     * recalculates the cash flow of the book from the first overlapping period.
     */
    public static List<String> getCfBalErrData(DynamicObjectCollection books, boolean isDeal) {
        return getErrData(books, isDeal, "gl_cashflow", "cfitem,assgrp", "currency,comassist1,comassist2", true);
    }

    private static List<String> getErrData(DynamicObjectCollection books, boolean isDeal, String entity, String keyFields, String otherDims, boolean isCashflow) {
        List<String> errs = new ArrayList<>();
        for (DynamicObject book : books) {
            long orgId = book.getLong("org");
            long bookTypeId = book.getLong("bookstype");
            Map<String, Long> firstErrPeriod = new LinkedHashMap<>();
            QFilter filter = new QFilter("org", "=", orgId).and("booktype", "=", bookTypeId);
            String dims = keyFields + "," + otherDims;
            String lastDimKey = "";
            long preEnd = 0L;
            try (DataSet ds = QueryServiceHelper.queryDataSet(BalanceCheckHelper.class.getName(), entity,
                    dims + ",period,endperiod", filter.toArray(), dims + ",period")) {
                for (Row row : ds) {
                    StringBuilder dimKey = new StringBuilder();
                    for (String dim : dims.split(",")) {
                        dimKey.append(row.getString(dim)).append('-');
                    }
                    long period = row.getLong("period");
                    if (dimKey.toString().equals(lastDimKey) && preEnd >= period) {
                        StringBuilder key = new StringBuilder(orgId + "-" + bookTypeId);
                        for (String field : keyFields.split(",")) {
                            key.append('-').append(row.getString(field));
                        }
                        firstErrPeriod.merge(key.toString(), period, Math::min);
                    }
                    lastDimKey = dimKey.toString();
                    preEnd = row.getLong("endperiod");
                }
            }
            errs.addAll(firstErrPeriod.keySet());
            if (isDeal && !firstErrPeriod.isEmpty()) {
                long period = firstErrPeriod.values().stream().min(Long::compare).get();
                ICalculator calculator = isCashflow ? CalculatorFactory.createCashflowCalculator() : CalculatorFactory.createBalanceCalculator();
                try (TXHandle tx = TX.requiresNew()) {
                    calculator.reCalculate(orgId, bookTypeId, period);
                }
            }
        }
        return errs;
    }
}
