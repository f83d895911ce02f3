/*
 * Checks the assist balance report on the customer leaf account 112201, whose balances are split
 * by assist group: 501 for Alpha and 502 for Beta. Each test rebuilds the book and the customer
 * dimension in setUp. It builds its query from the shared account-balance param plus an "in"
 * filter on flex field f0001, runs the report through ReportHost and compares the result as
 * comma-joined columns from Rpt.col.
 */
package kd.fi.gl.report.assistbalance;

import static kd.fi.gl.report.Rpt.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.standin.DataStore;
import kd.bos.standin.ReportHost;
import kd.fi.gl.report.AccBalanceQueryRptTest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 34: the assist balance report: balances by account and assist-dimension value. */
class AssistBalQueryRptTest {

    @BeforeEach
    void setUp() {
        // The store and the thread cache are reset first, so rows and cached lookups from an
        // earlier test cannot reach this one's results.
        DataStore.reset();
        ThreadCache.clear();
        book();
        customers();
        // Alpha has one open-ended row from P1 with 30 debit and 10 credit, so it ends at 20 over
        // P1..P2.
        balance(13L, CNY, 501L, P1, MAX, 0, 30, 10, 30, 10);
        // Beta is split at P2: 5 debit in P1, then an opening of 5 and a credit of 5 from P2 on,
        // which ends at 0.
        balance(13L, CNY, 502L, P1, P2, 0, 5, 0, 5, 0);
        balance(13L, CNY, 502L, P2, MAX, 5, 0, 5, 5, 5);
    }

    static ReportQueryParam param(long start, long end, Object... customers) {
        ReportQueryParam p = AccBalanceQueryRptTest.param(start, end);
        // With no customers given the "in" set is empty, and both customers show up in
        // balancesPerAccountAndAssistValue.
        p.getFilter().getFlexFilterItems().add(new FilterItemInfo("f0001", new HashSet<>(java.util.Arrays.asList(customers)), "in"));
        return p;
    }

    @Test
    void balancesPerAccountAndAssistValue() throws Throwable {
        List<Map<String, Object>> rows = ReportHost.run(new AssistBalQueryRpt(), param(P1, P2));
        // There are two account lines and then a total whose assval is empty, hence the trailing
        // comma below. Totals: debit 30+5=35, credit 10+5=15, end debit 20+0=20.
        assertEquals("Account,Account,Total", col(rows, "_rowtype"));
        assertEquals("601,602,", col(rows, "assval"));
        assertEquals("30,5,35", col(rows, "debitlocal"));
        assertEquals("10,5,15", col(rows, "creditlocal"));
        assertEquals("20,0,20", col(rows, "enddebitlocal"));
    }

    @Test
    void assistValueFilterAndOpeningBalanceOfLaterPeriod() throws Throwable {
        // For P2 alone the opening comes from the begin amount of Beta's P2 row (5). The period
        // shows only its credit of 5, so the end is 0. Each value appears twice: once on the
        // account line and once on the total.
        List<Map<String, Object>> rows = ReportHost.run(new AssistBalQueryRpt(), param(P2, P2, 602L));
        assertEquals("602,", col(rows, "assval"));
        assertEquals("5,5", col(rows, "begindebitlocal"));
        assertEquals("0,0", col(rows, "debitlocal"));
        assertEquals("5,5", col(rows, "creditlocal"));
        assertEquals("0,0", col(rows, "enddebitlocal"));
    }

    @Test
    void columnsDropTheOrgColumnTheyCameWithForASingleOrg() throws Throwable {
        AssistBalQueryRpt rpt = new AssistBalQueryRpt();
        ReportHost.run(rpt, param(P1, P2));
        List<kd.bos.entity.report.AbstractReportColumn> in = new java.util.ArrayList<>();
        for (String key : new String[] {"orgid", "memo"}) {
            kd.bos.entity.report.ReportColumn c = new kd.bos.entity.report.ReportColumn();
            c.setFieldKey(key);
            in.add(c);
        }
        StringBuilder keys = new StringBuilder();
        // getColumns is called after a single-org run, so the "orgid" column it was given is
        // expected to be dropped. Group columns are written as "group" and then removed before the
        // comparison.
        for (kd.bos.entity.report.AbstractReportColumn c : rpt.getColumns(in)) {
            keys.append(c instanceof kd.bos.entity.report.ReportColumn ? ((kd.bos.entity.report.ReportColumn) c).getFieldKey() : "group").append(',');
        }
        assertEquals("memo,assval,number,name,currencyid,", keys.toString().replace("group,", ""));
    }
}
