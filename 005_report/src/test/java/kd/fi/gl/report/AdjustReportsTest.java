/*
 * Tests two exchange-rate adjustment reports on org 1 and book type 2. The rate report lists
 * voucher entries from 202401 to 202403, filtered by status, currency and account, and expands a
 * parent account into its leaves. The adjust voucher report joins each adjusted entry to its
 * rate-log row. It derives the before and after figures and the direction of each change, then
 * leaves the gain-and-loss total in the report cache under the request id.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.Rpt.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.standin.DataStore;
import kd.bos.standin.ReportHost;
import kd.bos.cache.ThreadCache;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 41: exchange-rate adjustment reports. */
class AdjustReportsTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ThreadCache.clear();
        // Account 10 is the parent of leaf 11; account 12 has no parent.
        save("bd_accountview", "id", 11L, "isleaf", true, "parent", 10L);
        save("bd_accountview", "id", 10L, "isleaf", false);
        save("bd_accountview", "id", 12L, "isleaf", true);
        // Each voucher has a single debit line. The later ones differ from V1 in status, period or
        // currency, so each is dropped by one filter.
        entry("V1", 202401L, "C", 11L, 7L, 100);
        entry("V2", 202402L, "B", 12L, 7L, 20);
        entry("V3", 202402L, "A", 11L, 7L, 30);   // not audited
        entry("V4", 202405L, "C", 11L, 7L, 40);   // after the range
        entry("V5", 202402L, "C", 11L, 8L, 50);   // other currency
    }

    /**
     * The same amount goes into both debitlocal and debitori, so the local figures asserted equal
     * the debit given here.
     */
    private static void entry(String no, long period, String status, long account, long currency, int debit) {
        voucher(new Object[] {"billno", no, "org", 1L, "booktype", 2L, "period", period, "billstatus", status},
                new Object[] {"account", account, "currency", currency, "debitlocal", BigDecimal.valueOf(debit), "debitori", BigDecimal.valueOf(debit)});
    }

    /**
     * The extra arguments are name-value pairs added as filter items over the base org, book and
     * period range.
     */
    private static ReportQueryParam param(Object... more) {
        ReportQueryParam p = ReportHost.param("org", 1L, "booktype", 2L, "startperiod", ref("bd_period", 202401L), "endperiod", ref("bd_period", 202403L));
        for (int i = 0; i < more.length; i += 2) {
            p.getFilter().addFilterItem((String) more[i], more[i + 1]);
        }
        return p;
    }

    @Test
    void rateReportListsAuditedEntriesOfThePeriodsAndCurrency() throws Throwable {
        List<Map<String, Object>> rows = ReportHost.run(new AdjustRateQueryRpt(), param("currency", "7"));
        assertEquals("V1,V2", col(rows, "billno"));
        assertEquals("100,20", col(rows, "debitlocal"));
        // allcurrency drops the currency filter and adds V5 in currency 8. V3 and V4 still stay
        // out because of their status and period.
        assertEquals("V1,V2,V5", col(ReportHost.run(new AdjustRateQueryRpt(), param("currency", "allcurrency")), "billno"));
        // a parent account stands for its leaves
        assertEquals("V1,V5", col(ReportHost.run(new AdjustRateQueryRpt(), param("account", refs("bd_accountview", 10L))), "billno"));
    }

    @Test
    void adjustVoucherReportJoinsTheRateLogAndTotalsGainsAndLosses() throws Throwable {
        // The book's base currency 9 comes back in the basecurrency column.
        save("gl_accountbook", "org", 1L, "bookstype", 2L, "basecurrency", 9L);
        // The dc values 1 and -1 give the two directions asserted in adjusttype.
        save("bd_accountview", "id", 13L, "masterid", 13L, "name", "USD cash", "dc", "1", "ischangecurrency", "1");
        save("bd_accountview", "id", 14L, "masterid", 14L, "name", "USD loan", "dc", "-1", "ischangecurrency", "1");
        Object[] head = {"billno", "A1", "org", 1L, "booktype", 2L, "period", 202402L, "billstatus", "C", "sourcetype", "2"};
        Object vid = voucher(head, new Object[] {"account", 13L, "assgrp", 0L, "currency", 7L, "localrate", new BigDecimal("7")},
                new Object[] {"account", 14L, "assgrp", 0L, "currency", 7L, "localrate", new BigDecimal("7")}).getPkValue();
        // The log holds the balance before adjustment. 650 local for 100 foreign is a rate of 6.5.
        // At the line rate of 7 the after figure is 700, a rise of 50.
        save("gl_adjustratelog", "voucherid", vid, "account", 13L, "assgrp", 0L, "currency", 7L, "endfor", new BigDecimal("100"), "endlocal", new BigDecimal("650"));
        // For account 14, 60 over 10 gives a rate of 6, and 10 times 7 gives 70, a rise of 10.
        save("gl_adjustratelog", "voucherid", vid, "account", 14L, "assgrp", 0L, "currency", 7L, "endfor", new BigDecimal("10"), "endlocal", new BigDecimal("60"));
        ReportQueryParam p = param("org", ref("bos_org", 1L), "booktype", ref("bd_accountbookstype", 2L));
        List<Map<String, Object>> rows = ReportHost.run(new AdjustVoucherQueryRpt(), p);
        assertEquals("13,14", col(rows, "accountid"));
        assertEquals("700,70", col(rows, "afterlocal"));
        assertEquals("-1,1", col(rows, "adjusttype"));  // a debit account rising gains, a credit one rising loses
        assertEquals("6.5,6", col(rows, "beforeadjustrate"));
        assertEquals("9,9", col(rows, "basecurrency"));
        String id = kd.bos.context.RequestContext.get().getRequestId();
        // The gain of 50 on the debit account less the 10 on the credit account gives the total of
        // 40. It is read from the report cache under a key built from the request id.
        assertEquals("40", new kd.fi.gl.cache.DistributeCache(kd.fi.gl.cache.CacheModule.report).get("AdjustVoucherRptFormPlugin_total_" + id));
    }
}
