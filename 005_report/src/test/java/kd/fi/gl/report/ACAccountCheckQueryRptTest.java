/*
 * Runs the reciprocal-account check reports against a fresh data store. The left report lists the
 * f0001 assist values of account 13 that carry balances in the chosen periods. The right report
 * gives the opening, period and year-to-date rows for one value picked on the left. Each test
 * starts from the same book, customers and three balance rows, so the results depend only on what
 * the test adds.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.Rpt.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.standin.DataStore;
import kd.bos.standin.ReportHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 28: the reciprocal-account check report: the left list of assist values with balances, the right detail of one. */
class ACAccountCheckQueryRptTest {

    @BeforeEach
    void setUp() {
        // Both the data store and the thread cache are cleared so that rows and cached lookups
        // from one test do not leak into the next.
        DataStore.reset();
        ThreadCache.clear();
        book();
        customers();
        // Assist group 501 has one row from P1 onwards. Group 502 has a P1-only row and a row from
        // P2 on, so both groups fall inside the P1 to P2 range.
        balance(13L, CNY, 501L, P1, MAX, 0, 30, 10, 30, 10);
        balance(13L, CNY, 502L, P1, P2, 0, 5, 0, 5, 0);
        balance(13L, CNY, 502L, P2, MAX, 5, 0, 5, 5, 5);
    }

    /**
     * Called with no customers, the in filter on f0001 gets an empty set. The first assertion
     * shows the report then lists every value.
     */
    private static ReportQueryParam param(Object... customers) {
        ReportQueryParam p = ReportHost.param("org", ORG, "booktype", BOOKTYPE, "accounttable", TABLE, "startperiod", P1, "endperiod", P2,
                "currency", "basecurrency", "periodtype", 5L);
        p.getFilter().getFlexFilterItems().add(new FilterItemInfo("f0001", new HashSet<>(Arrays.asList(customers)), "in"));
        return p;
    }

    @Test
    void leftListsAssistValuesWithBalances() throws Throwable {
        List<Map<String, Object>> rows = ReportHost.run(new ACAccountCheckLeftQueryRpt(), param());
        assertEquals("602,601", col(rows, "f0001"));
        // Passing 601 narrows the list to that value alone.
        assertEquals("601", col(ReportHost.run(new ACAccountCheckLeftQueryRpt(), param(601L)), "f0001"));
        // balances after the end period do not count
        balance(13L, CNY, 503L, P3, MAX, 0, 4, 0, 4, 0);
        // Group 503 gets a proper assist record, so only its P3 start keeps it out of the P1 to P2
        // list.
        save("gl_assist_bd", "hg", 503L, "asstype", "f0001", "assval", 603L);
        assertEquals("602,601", col(ReportHost.run(new ACAccountCheckLeftQueryRpt(), param()), "f0001"));
    }

    @Test
    void rightShowsTheOpeningBalanceOfTheChosenValue() throws Throwable {
        // This voucher belongs to org 99, so it must leave ORG's figures untouched. The 20
        // asserted below still matches the balances alone.
        voucher(new Object[] {"billno", "X1", "org", 99L, "booktype", BOOKTYPE, "period", P2, "billstatus", "C"},   // another org's
                new Object[] {"eorg", 99L, "eperiod", P2, "account", 13L, "currency", CNY, "assgrp", 501L});
        ReportQueryParam p = param();
        // Both periods are narrowed to P2, so the opening row comes from the balance at the end of
        // P1.
        p.getFilter().addFilterItem("startperiod", DataStore.get("bd_period", P2));
        p.getFilter().addFilterItem("endperiod", DataStore.get("bd_period", P2));
        p.getFilter().addFilterItem("account1", DataStore.get("bd_accountview", 13L));
        // The last argument is the row selected in the left pane, carrying customer 601 in f0001.
        List<Map<String, Object>> rows = ReportHost.run(new ACAccountCheckRightQueryRpt(), p, obj("gl_rpt_acaccountcheck", "f0001", DataStore.get("bd_customer", 601L)));
        assertEquals("1,3,4", col(rows, "rowtype"));    // opening, period total, year-to-date
        assertEquals("601,601,601", col(rows, "f0001"));
        assertEquals("20,20,20", col(rows, "endlocal"));  // 30 debit less 10 credit in the first period
        // no row chosen: nothing to show
        assertEquals(0, ReportHost.run(new ACAccountCheckRightQueryRpt(), p, null).size());
    }
}
