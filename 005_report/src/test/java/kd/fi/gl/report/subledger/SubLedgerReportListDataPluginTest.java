/*
 * Tests the one-account subledger and the account tree beside it on cash account 11. setUp stores
 * a P0 balance with 100 debit, which becomes the opening of P1. It adds an open-ended P1 row with
 * 50 debit and 20 credit. It then saves two audited, posted P1 vouchers whose entries match those
 * amounts, so the running balance can be traced line by line.
 */
package kd.fi.gl.report.subledger;

import static kd.fi.gl.report.Rpt.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.standin.DataStore;
import kd.bos.standin.ReportHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 32: the subledger of one account: opening balance, its voucher entries with running balance, period and year totals. */
class SubLedgerReportListDataPluginTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ThreadCache.clear();
        book();
        // The P0 row runs up to P1 and ends at 100, the begin amount of the next row.
        balance(11L, CNY, 0L, P0, P1, 0, 100, 0, 100, 0);
        balance(11L, CNY, 0L, P1, MAX, 100, 50, 20, 50, 20);
        // V1 on 1 January debits 50, and V2 on 15 January credits 20, so they sort in that order.
        entry("V1", P1, 1, new BigDecimal("50"), BigDecimal.ZERO);
        entry("V2", P1, 15, BigDecimal.ZERO, new BigDecimal("20"));
    }

    /**
     * Saves a checked and posted voucher with one entry on account 11, booked on the given day of
     * January 2024, with equal local and original amounts and no quantity.
     */
    private static void entry(String no, long period, int day, BigDecimal debit, BigDecimal credit) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(2024, 0, day);
        voucher(new Object[] {"billno", no, "org", ORG, "booktype", BOOKTYPE, "period", period, "billstatus", "C", "bookeddate", c.getTime(),
                "bizdate", c.getTime(), "vouchertype", 0L, "accounttable", TABLE, "ischeck", true, "ispost", true},
                new Object[] {"account", 11L, "currency", CNY, "assgrp", 0L, "debitlocal", debit, "creditlocal", credit, "debitori", debit,
                        "creditori", credit, "edescription", no + " text", "measureunit", 0L, "quantity", BigDecimal.ZERO});
    }

    @Test
    void entriesWithRunningBalanceAndTotals() throws Throwable {
        ReportQueryParam p = kd.fi.gl.report.AccBalanceQueryRptTest.param(P1, P1);
        List<Map<String, Object>> rows = ReportHost.run(new SubLedgerReportListDataPlugin(), p, DataStore.get("bd_accountview", 11L));
        assertEquals("1,2,2,4,5", col(rows, "rowtype"));    // opening, entries, period total, year-to-date
        assertEquals("null,V1,V2,null,null", col(rows, "voucherno"));
        assertEquals("0,50,0,50,50", col(rows, "debitlocal"));
        assertEquals("0,0,20,20,20", col(rows, "creditlocal"));
        // Running balance: 100 at opening, +50 gives 150, -20 gives 130. The period total and the
        // year-to-date line both end at 130.
        assertEquals("100,150,130,130,130", col(rows, "endlocal"));
        // the account tree on the left lists the accounts with amounts in the periods
        java.util.List<kd.bos.entity.tree.TreeNode> tree = new kd.fi.gl.report.SubLedgerTreeRpt().query(p, null);
        // The last of the three tree nodes is account 11, labelled with its number and name.
        assertEquals("11", tree.get(tree.size() - 1).getId());
        assertEquals("1001 Cash", tree.get(tree.size() - 1).getText());
        assertEquals(3, tree.size());
    }
}
