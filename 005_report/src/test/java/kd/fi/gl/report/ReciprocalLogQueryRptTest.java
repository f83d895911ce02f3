/*
 * Tests the reciprocal write-off log report for account 13 in org 1, book type 2 and currency 7,
 * from 202401 to 202403. Each log row links a buyer record with a write-off record, and the report
 * shows amounts from both. Whether the period-0 log rows appear depends on the account's
 * initialisation end period in t_gl_reci_init_state.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.Rpt.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.standin.DataStore;
import kd.bos.standin.ReportHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 26: the reciprocal write-off log report joins each log row to the records on both of its sides. */
class ReciprocalLogQueryRptTest {
    private static final DBRoute GL = DBRoute.of("gl");

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ThreadCache.clear();
        DB.execute(GL, "delete from t_gl_reci_init_state where fid = 701");
        // Initialisation for account 13 first ends in 202312, before the start period.
        DB.execute(GL, "insert into t_gl_reci_init_state (fid, forgid, fbooktypeid, faccountid, fendinitperiod) values (701, 1, 2, 13, 202312)");
        save("bd_accountview", "id", 13L, "masterid", 13L, "number", "1122", "name", "Receivable");
        // a is the buyer record of 100. b and c are write-offs of 60 and 40, with 40 still open on
        // b.
        long a = record(100, 0), b = record(-60, 40), c = record(-40, 0);
        // Only this log falls in range and in currency 7, which gives the single row asserted
        // first.
        log(202402L, a, b, 60, 7L);
        log(202402L, a, c, 40, 8L);   // other currency
        log(202406L, a, c, 40, 7L);   // after the range
        log(0L, a, c, 10, 7L);        // written off during initialisation
    }

    private static long record(int amount, int bal) {
        return (Long) save("gl_acccurrent", "org", 1L, "booktype", 2L, "voucherid", 50L, "amount", BigDecimal.valueOf(amount), "amountbal", BigDecimal.valueOf(bal)).getPkValue();
    }

    private static void log(long period, long buyer, long writeoff, int amount, long currency) {
        save("gl_reciprocal_log", "org", 1L, "booktype", 2L, "period", period, "account", 13L, "currency", currency, "amount", BigDecimal.valueOf(amount),
                "buyerentry", buyer, "writeoffentry", writeoff);
    }

    private static List<Map<String, Object>> run() throws Throwable {
        ReportQueryParam p = ReportHost.param("org", 1L, "booktype", 2L, "startperiod", ref("bd_period", 202401L), "endperiod", ref("bd_period", 202403L),
                "currency", "7", "account", accts(13L));
        return ReportHost.run(new ReciprocalLogQueryRpt(), p);
    }

    @Test
    void logRowsOfThePeriodsAndCurrencyWithBothRecords() throws Throwable {
        List<Map<String, Object>> rows = run();
        assertEquals("60", col(rows, "writeofflocal"));
        // reciprocallocal is the 100 of buyer record a.
        assertEquals("100", col(rows, "reciprocallocal"));
        assertEquals("1122", col(rows, "accountnumber"));
        // an account whose reciprocal initialisation ends at or after the start also shows the initial write-offs
        DB.execute(GL, "update t_gl_reci_init_state set fendinitperiod = 202401 where fid = 701");
        assertEquals("60,10", col(run(), "writeofflocal"));
    }
}
