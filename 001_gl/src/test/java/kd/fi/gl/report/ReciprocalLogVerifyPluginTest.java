/*
 * Checks the reciprocal write-off log query on ReportData's book. Records go into gl_acccurrent,
 * logs into gl_reciprocal_log, and the opening state is written as a raw row. The tests check that
 * the search is refused without a book type or account, that the query keeps only the logs in the
 * chosen periods and currency, and that with the two filter plug-ins each log shows the buyer's
 * balance before and after its write-off. A later search can be narrowed to a single record
 * through the acccurrent custom parameter.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import kd.bos.standin.FormHost;
import org.junit.jupiter.api.Test;

/** Job 26: the reciprocal write-off log query as the host opens it (with its filter panels), its filter set up on the book; a query without a book type or account is refused. */
public class ReciprocalLogVerifyPluginTest {
    @Test
    void opensOnTheBookAndRefusesWithoutBookType() {
        // Starts on an empty store.
        book();
        FormHost<ReciprocalLogVerifyPlugin> h = open(ReciprocalLogVerifyPlugin.class, "gl_rpt_reciprocal_log", null, "issupvir", false);
        assertEquals(P3, h.model().getDataEntity().getLong("endperiod.id"));
        // With no book type, search() returns false and leaves the tip as the last message shown.
        h.model().setValue("booktype", null);
        assertFalse(view(h).search());
        assertTrue(String.valueOf(h.view().getShown()).endsWith("tip: 请选择账簿类型]"), String.valueOf(h.view().getShown()));
    }

    @Test
    void searchShowsTheWriteOffsOfThePeriodsAndCurrency() {
        book();
        account(13L, "1122", "Receivable", "1");
        // Both records point at voucher 50: a is 100 with nothing open, b is -60 with 40 open.
        long a = record(100, 0), b = record(-60, 40);
        // Only this log is in P1 to P2 and in CNY.
        log(P2, a, b, 60, CNY);
        log(P2, a, b, 30, 8L);   // other currency
        log(P3, a, b, 20, CNY);  // after the range
        // Any row with fid 7261 is removed before one with that id is inserted, so the insert
        // cannot clash with a row of the same key.
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("gl"), "delete from t_gl_reci_init_state where fid = 7261");
        // The opening of account 13 ends in P1, the start of the range queried below.
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("gl"), "insert into t_gl_reci_init_state (fid, forgid, fbooktypeid, faccountid, fendinitperiod, fisendinit)"
                + " values (7261, 1, 2, 13, " + P1 + ", '1')");
        FormHost<ReciprocalLogVerifyPlugin> h = open(ReciprocalLogVerifyPlugin.class, "gl_rpt_reciprocal_log", new ReciprocalLogQueryRpt(),
                "issupvir", false, "currency", String.valueOf(CNY));
        h.model().setValue("startperiod", ref("bd_period", P1));
        h.model().setValue("endperiod", ref("bd_period", P2));
        h.model().setValue("currency", String.valueOf(CNY));
        h.model().setValue("account", new Object[]{13L});
        assertTrue(view(h).search(), String.valueOf(h.view().getShown()));
        // Only the single matching log's 60 appears.
        assertEquals("60", col(h, "writeofflocal"));
        // The buyer record a carries 100.
        assertEquals("100", col(h, "reciprocallocal"));
        assertEquals("1122", col(h, "accountnumber"));
    }

    @Test
    void filterPanelsRunTheBalanceOfEachWriteOffAndNameTheVouchers() {
        book();
        account(13L, "1122", "Receivable", "1");
        // Each record has its own voucher, so the voucher numbers can be shown: a (V1) is 100 with
        // 10 left open, b (V2) is -60 and c (V3) is -30.
        long a = record(voucher("V1"), 100, 10), b = record(voucher("V2"), -60, 0), c = record(voucher("V3"), -30, 0);
        // Record a is written off twice: 60 by b, then 30 by c.
        log(P2, a, b, 60, CNY);
        log(P2, a, c, 30, CNY);
        // All opening rows of org 1 are replaced by one ending in P2, which the form then takes as
        // its start period.
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("gl"), "delete from t_gl_reci_init_state where forgid = 1");
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("gl"), "insert into t_gl_reci_init_state (fid, forgid, fbooktypeid, faccountid, fendinitperiod, fisendinit)"
                + " values (7262, 1, 2, 13, " + P2 + ", '1')");
        // Both plug-ins are bound after ReciprocalLogVerifyPlugin, in this order.
        FormHost<?> h = open(ReciprocalLogVerifyPlugin.class, new kd.bos.form.plugin.IFormPlugin[]{new ReciprocalLogRptFilterPlugin(), new GLRptRecilogPlugin()},
                "gl_rpt_reciprocal_log", new ReciprocalLogQueryRpt(), "issupvir", false, "currency", String.valueOf(CNY));
        assertEquals(P2, h.model().getDataEntity().getLong("startperiod.id"));   // the first period whose opening ended
        h.model().setValue("currency", String.valueOf(CNY));
        assertFalse(view(h).search());   // no account chosen
        assertTrue(String.valueOf(h.view().getShown()).endsWith("tip: 请选择科目]"), String.valueOf(h.view().getShown()));
        h.model().setValue("account", new Object[]{13L});
        assertTrue(view(h).search(), String.valueOf(h.view().getShown()));
        // The balance runs through a's write-offs: 100 before the first, 100 - 60 = 40 after it,
        // and 40 - 30 = 10 after the second, which matches a's stored open 10.
        assertEquals("100,40|40,10|V1,V1|V2,V3", col(h, "reciprocallocal") + "|" + col(h, "ballocal") + "|" + col(h, "reciprocalvoucherno") + "|"
                + col(h, "writeoffvoucherno"));
        // c is the record V3 was written off with, so only the second log is left.
        h.parameter().setCustomParam("acccurrent", c);   // opened from one record: its write-offs only
        assertTrue(view(h).search(), String.valueOf(h.view().getShown()));
        assertEquals("V3", col(h, "writeoffvoucherno"));
    }

    /**
     * Saves a checked voucher in P2 with no entries and returns its key; only its number is read
     * by the report.
     */
    private static long voucher(String no) {
        return (Long) kd.fi.gl.formplugin.Rows.save("gl_voucher", "billno", no, "org", ORG, "booktype", BOOKTYPE, "period", P2, "billstatus", "C",
                "bookeddate", new java.util.Date()).getPkValue();
    }

    /**
     * Ties the record to voucher key 50, for the tests that show no voucher numbers.
     */
    private static long record(int amount, int bal) {
        return record(50L, amount, bal);
    }

    /**
     * Saves only org, book type, voucher, amount and open balance; the period, account and
     * currency the query filters on come from the log rows.
     */
    private static long record(long voucher, int amount, int bal) {
        return (Long) kd.fi.gl.formplugin.Rows.save("gl_acccurrent", "org", ORG, "booktype", BOOKTYPE, "voucherid", voucher,
                "amount", java.math.BigDecimal.valueOf(amount), "amountbal", java.math.BigDecimal.valueOf(bal)).getPkValue();
    }

    /**
     * Each log row is on account 13 and links the buyer record to the record that wrote it off,
     * for the given amount, period and currency.
     */
    private static void log(long period, long buyer, long writeoff, int amount, long currency) {
        kd.fi.gl.formplugin.Rows.save("gl_reciprocal_log", "org", ORG, "booktype", BOOKTYPE, "period", period, "account", 13L, "currency", currency,
                "amount", java.math.BigDecimal.valueOf(amount), "buyerentry", buyer, "writeoffentry", writeoff);
    }
}
