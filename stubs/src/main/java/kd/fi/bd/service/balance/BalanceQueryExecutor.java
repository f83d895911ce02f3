// Stand-in for the host platform (its other module, fi.bd): BalanceQueryExecutor, written from its callers.
package kd.fi.bd.service.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.PeriodUtil;

/**
 * Balances over a period range from the balance rows (gl_balance unless the param names another entity).
 * A balance row holds one period's amounts and stays valid, unchanged, until its end period (exclusive).
 * For each combination of the selected non-amount fields: begin* is the balance before the first period,
 * debit and credit* the sums over the range, end* and year* the balance and year totals at the last period.
 * Rows with all amounts zero are left out when the param asks for it.
 */
public class BalanceQueryExecutor {
    private static final BalanceQueryExecutor INSTANCE = new BalanceQueryExecutor();
    private static final Pattern AMOUNT = Pattern.compile("(begin|debit|credit|end|yeardebit|yearcredit)(local|for|qty)");

    public static BalanceQueryExecutor getInstance() {
        return INSTANCE;
    }

    public DataSet getBalance(String selector, Long[] orgIds, long bookTypeId, long accountTableId,
            long beginPeriodId, long endPeriodId, QueryParam param) {
        List<String[]> items = new ArrayList<>();
        for (String item : selector.split(",")) {
            String[] p = item.trim().split("\\s+(?i:as\\s+)?");
            items.add(new String[] { p[0], p.length > 1 ? p[p.length - 1] : p[0] });
        }
        StringBuilder raw = new StringBuilder("period,endperiod");
        List<Integer> dims = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Matcher m = AMOUNT.matcher(items.get(i)[0]);
            if (m.matches()) {
                raw.append(",begin").append(m.group(2)).append(",debit").append(m.group(2)).append(",credit")
                        .append(m.group(2)).append(",end").append(m.group(2)).append(",yeardebit").append(m.group(2))
                        .append(",yearcredit").append(m.group(2));
            } else {
                dims.add(i);
                raw.append(",").append(items.get(i)[0]).append(" d").append(i);
            }
        }
        String entity = param.getBalEntityType() != null ? param.getBalEntityType().getName() : "gl_balance";
        List<QFilter> filters = filters(orgIds, bookTypeId, accountTableId, beginPeriodId, endPeriodId, param);
        Map<List<Object>, BigDecimal[]> sums = new LinkedHashMap<>();
        DataType[] types = new DataType[items.size()];
        Arrays.fill(types, DataType.BigDecimalType);
        long endYear = PeriodUtil.getYear(endPeriodId);
        kd.bos.orm.ORM orm = kd.bos.orm.ORM.create();
        if (param.getBalEntityType() != null) {
            orm.setDataEntityType(entity, param.getBalEntityType());   // its assist references are read too
        }
        try (DataSet ds = orm.queryDataSet(getClass().getName(), entity, raw.toString(), filters.toArray(new QFilter[0]), null)) {
            RowMeta meta = ds.getRowMeta();
            for (int i : dims) {
                types[i] = meta.getField("d" + i).getDataType();
            }
            for (Row r : ds) {
                List<Object> key = new ArrayList<>();
                dims.forEach(i -> key.add(r.get("d" + i)));
                BigDecimal[] acc = sums.computeIfAbsent(key, k -> new BigDecimal[items.size()]);
                long period = r.getLong("period");
                long end = r.getLong("endperiod");
                for (int i = 0; i < items.size(); i++) {
                    Matcher m = AMOUNT.matcher(items.get(i)[0]);
                    if (!m.matches()) {
                        continue;
                    }
                    String kind = m.group(1);
                    String suffix = m.group(2);
                    BigDecimal v = null;
                    if ("begin".equals(kind) && period <= beginPeriodId && end > beginPeriodId) {
                        v = r.getBigDecimal(period == beginPeriodId ? "begin" + suffix : "end" + suffix);
                    } else if (("debit".equals(kind) || "credit".equals(kind)) && period >= beginPeriodId) {
                        v = r.getBigDecimal(kind + suffix);
                    } else if ("end".equals(kind) && end > endPeriodId) {
                        v = r.getBigDecimal("end" + suffix);
                    } else if (kind.startsWith("year") && end > endPeriodId && PeriodUtil.getYear(period) == endYear) {
                        v = r.getBigDecimal(kind + suffix);
                    }
                    acc[i] = (acc[i] == null ? BigDecimal.ZERO : acc[i]).add(v == null ? BigDecimal.ZERO : v);
                }
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<List<Object>, BigDecimal[]> e : sums.entrySet()) {
            Object[] row = new Object[items.size()];
            boolean allZero = true;
            for (int i = 0, d = 0; i < items.size(); i++) {
                if (dims.contains(i)) {
                    row[i] = e.getKey().get(d++);
                } else {
                    row[i] = e.getValue()[i];
                    allZero &= e.getValue()[i].signum() == 0;
                }
            }
            if (!((param.isZeroAmtNoDisplay() || param.isZeroBalNoDisplay()) && allZero)) {
                rows.add(row);
            }
        }
        String[] names = items.stream().map(s -> s[1]).toArray(String[]::new);
        return Algo.create(getClass().getName()).createDataSet(rows.iterator(), new RowMeta(names, types));
    }

    private static List<QFilter> filters(Long[] orgIds, long bookTypeId, long accountTableId, long beginPeriodId,
            long endPeriodId, QueryParam param) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgIds));
        filters.add(new QFilter("booktype", "=", bookTypeId));
        if (accountTableId != 0) {
            filters.add(new QFilter("accounttable", "=", accountTableId));
        }
        filters.add(new QFilter("period", "<=", endPeriodId));
        filters.add(new QFilter("endperiod", ">", beginPeriodId));
        if (param.getAccountFilter() != null || param.isOnlyLeafAcctBal()) {
            List<QFilter> accountFilters = new ArrayList<>();
            if (param.getAccountFilter() != null) {
                accountFilters.add(param.getAccountFilter());
            }
            if (param.isOnlyLeafAcctBal()) {
                accountFilters.add(new QFilter("isleaf", "=", true));
            }
            filters.add(new QFilter("account", "in", QueryServiceHelper.queryPrimaryKeys("bd_accountview",
                    accountFilters.toArray(new QFilter[0]), null, -1)));
        }
        if (param.getCurrencyIds() != null) {
            filters.add(new QFilter("currency", "in", param.getCurrencyIds()));
        }
        if (param.getMeasureUnitIds() != null) {
            filters.add(new QFilter("measureunit", "in", param.getMeasureUnitIds()));
        }
        if (param.getAssGrpIds() != null) {
            filters.add(new QFilter("assgrp", "in", param.getAssGrpIds()));
        }
        if (param.getCustomFilter() != null) {
            filters.addAll(param.getCustomFilter());
        }
        return filters;
    }
}
