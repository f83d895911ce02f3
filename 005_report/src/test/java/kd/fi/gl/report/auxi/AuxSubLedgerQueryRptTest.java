/*
 * Tests the assist-dimension subledger on customer Alpha (group 501) of account 112201 in P1,
 * using both the current data source and the earlier one. setUp saves one open-ended balance row
 * with 30 debit and 10 credit. It also saves one voucher booked on 10 January 2024 with a 30 debit
 * line and a 10 credit line on that group. The report lines can then be traced against both the
 * balance and the entries.
 */
package kd.fi.gl.report.auxi;

import static kd.fi.gl.report.Rpt.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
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

/** Job 33: the assist-dimension subledger: per assist value, opening balance, entries and totals. */
class AuxSubLedgerQueryRptTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ThreadCache.clear();
        book();
        customers();
        // The row's begin amount is zero, so the opening line of the current source shows 0.
        balance(13L, CNY, 501L, P1, MAX, 0, 30, 10, 30, 10);
        java.util.Calendar c = java.util.Calendar.getInstance();
        // clear() drops the current time of day, so the booked and business dates fall at
        // midnight.
        c.clear();
        c.set(2024, 0, 10);
        voucher(new Object[] {"billno", "V1", "org", ORG, "booktype", BOOKTYPE, "period", P1, "billstatus", "C", "bookeddate", c.getTime(),
                "bizdate", c.getTime(), "accounttable", TABLE},
                new Object[] {"eorg", ORG, "eperiod", P1, "account", 13L, "currency", CNY, "assgrp", 501L, "debitlocal", new BigDecimal("30"),
                        "creditlocal", BigDecimal.ZERO, "debitori", new BigDecimal("30"), "creditori", BigDecimal.ZERO, "edescription", "sale"},
                new Object[] {"eorg", ORG, "eperiod", P1, "account", 13L, "currency", CNY, "assgrp", 501L, "debitlocal", BigDecimal.ZERO,
                        "creditlocal", new BigDecimal("10"), "debitori", BigDecimal.ZERO, "creditori", new BigDecimal("10"), "edescription", "paid"});
    }

    @Test
    void entriesOfEachAssistValue() throws Throwable {
        ReportQueryParam p = AccBalanceQueryRptTest.param(P1, P1);
        // The empty "in" set on f0001 leaves every customer in. Only group 501 has data, so every
        // line reads 601.
        p.getFilter().getFlexFilterItems().add(new FilterItemInfo("f0001", new HashSet<>(Arrays.asList()), "in"));
        List<Map<String, Object>> rows = ReportHost.run(new AuxSubLedgerQueryRpt(), p);
        assertEquals("601,601,601,601,601", col(rows, "assval"));
        assertEquals("1,2,2,4,5", col(rows, "rowtype"));   // opening, entries, period total, year-to-date
        assertEquals("null,V1,V1,null,null", col(rows, "billno"));
        assertEquals("0,30,0,30,30", col(rows, "debitlocal"));
        assertEquals("0,0,10,10,10", col(rows, "creditlocal"));
        // Running balance: 0 at opening, +30 gives 30, -10 gives 20. The period total and the
        // year-to-date line both end at 20, matching the year amounts of 30 debit and 10 credit on
        // the balance row.
        assertEquals("0,30,20,20,20", col(rows, "endlocal"));
    }

    /** The earlier data source of the same report: the value's entries (a zero opening gives no line). */
    @Test
    void theOldSourceGivesTheSameLines() throws Throwable {
        ReportQueryParam p = AccBalanceQueryRptTest.param(P1, P1);
        p.getFilter().getFlexFilterItems().add(new FilterItemInfo("f0001", new HashSet<>(Arrays.asList()), "in"));
        List<Map<String, Object>> rows = ReportHost.run(new AuxSubLedgerQueryRptOld(), p);
        // The earlier source returns only the two entry lines (rowtype 2). It gives no line for
        // the zero opening and no total lines.
        assertEquals("2,2|601,601", col(rows, "rowtype") + "|" + col(rows, "assval"));
        assertEquals("30,0|0,10", col(rows, "debitlocal") + "|" + col(rows, "creditlocal"));
    }
}
