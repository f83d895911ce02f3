/*
 * Checks the account balance report over a book with balances for accounts 11, 12 and 13 across
 * several periods, including a row from the previous year. The shared param builder is also used
 * by the general ledger test. It sets the book, base currency and account level 2, and any further
 * name-value pairs are added on top as filter items.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.Rpt.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.standin.DataStore;
import kd.bos.standin.ReportHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 30: the account balance report. */
public class AccBalanceQueryRptTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ThreadCache.clear();
        book();
        // This row closes the previous year at 100, which becomes the year-opening 100 asserted in
        // yearbdebitlocal.
        balance(11L, CNY, 0L, P0, P1, 0, 100, 0, 100, 0);   // last year
        // Opening 100 plus 50 debit less 20 credit gives the 130 opening of P2. The row runs up to
        // P3, where the next row adds 5 more debit.
        balance(11L, CNY, 0L, P1, P3, 100, 50, 20, 50, 20);
        balance(11L, CNY, 0L, P3, MAX, 130, 5, 0, 55, 20);
        balance(13L, CNY, 0L, P2, MAX, 0, 30, 0, 30, 0);
        balance(12L, CNY, 0L, P1, MAX, 0, 0, 80, 0, 80);
    }

    /**
     * The arguments after the periods must come in name-value pairs. Each name is cast to String
     * and its value is read from the next slot.
     */
    public static ReportQueryParam param(long start, long end, Object... more) {
        ReportQueryParam p = ReportHost.param("org", ORG, "booktype", BOOKTYPE, "accounttable", ref("bd_accounttable", TABLE), "periodtype", 5L,
                "startperiod", ref("bd_period", start), "endperiod", ref("bd_period", end), "currency", "basecurrency", "accountlevel", 2);
        for (int i = 0; i < more.length; i += 2) {
            p.getFilter().addFilterItem((String) more[i], more[i + 1]);
        }
        return p;
    }

    @Test
    void balancesOfThePeriodsPerAccount() throws Throwable {
        List<Map<String, Object>> rows = ReportHost.run(new AccBalanceQueryRpt(), param(P2, P3));
        // The trailing null number is the total row after the accounts.
        assertEquals("1001,1122,112201,2202,null", col(rows, "number"));
        // opening balance on the account's side, period sums, year-to-date and closing balance
        assertEquals("130,0,0,0,130", col(rows, "begindebitlocal"));
        assertEquals("0,0,0,80,80", col(rows, "begincreditlocal"));
        assertEquals("5,30,30,null,35", col(rows, "debitlocal"));   // the parent sums its leaf; the total counts leaves only
        assertEquals("55,30,30,0,85", col(rows, "yeardebitlocal"));
        assertEquals("100,0,0,0,100", col(rows, "yearbdebitlocal"));
        // 135 is the opening 130 plus the P3 debit of 5. The total of 165 adds the 30 once, from
        // 112201.
        assertEquals("135,30,30,0,165", col(rows, "enddebitlocal"));
        assertEquals("0,0,0,80,80", col(rows, "endcreditlocal"));
    }

    @Test
    void levelAccountAndCurrencyNarrowTheRows() throws Throwable {
        // A USD debit of 7 on 1001 in P1 joins the CNY 50, giving the 57 local debit asserted
        // below.
        balance(11L, USD, 0L, P1, MAX, 0, 7, 0, 7, 0);
        // Level 1 drops the child 112201 and keeps only top-level accounts.
        assertEquals("1001,1122,2202,null", col(ReportHost.run(new AccBalanceQueryRpt(), param(P1, P2, "accountlevel", 1)), "number"));
        List<Map<String, Object>> one = ReportHost.run(new AccBalanceQueryRpt(), param(P1, P1, "account", refs(11L)));
        assertEquals("1001,null", col(one, "number"));
        assertEquals("57,57", col(one, "debitlocal"));   // base currency: the local amounts of every currency
        assertEquals("20,20", col(one, "creditlocal"));
        // accounts without amounts are left out when asked
        List<Map<String, Object>> usd = ReportHost.run(new AccBalanceQueryRpt(), param(P1, P1, "currency", String.valueOf(USD), "nodisplayforzero", true));
        assertEquals("1001,null", col(usd, "number"));
        assertEquals("7,7", col(usd, "debitfor"));
    }

    /**
     * Builds the account filter for 11 and sets number 1001 on its first element, the number the
     * report then shows for it.
     */
    private static kd.bos.dataentity.entity.DynamicObjectCollection refs(long id) {
        kd.bos.dataentity.entity.DynamicObjectCollection c = accts(id);
        c.get(0).set("number", "1001");
        return c;
    }
}
