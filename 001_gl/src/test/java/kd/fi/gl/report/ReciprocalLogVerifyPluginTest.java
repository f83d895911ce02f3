package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import kd.bos.standin.FormHost;
import org.junit.jupiter.api.Test;

/** Job 26: the reciprocal write-off log query as the host opens it, its filter set up on the book; a query without a book type is refused. */
public class ReciprocalLogVerifyPluginTest {
    @Test
    void opensOnTheBookAndRefusesWithoutBookType() {
        book();
        FormHost<ReciprocalLogVerifyPlugin> h = open(ReciprocalLogVerifyPlugin.class, "gl_rpt_reciprocal_log", null, "issupvir", false);
        assertEquals(P3, h.model().getDataEntity().getLong("endperiod.id"));
        h.model().setValue("booktype", null);
        assertFalse(view(h).search());
        assertTrue(String.valueOf(h.view().getShown()).endsWith("tip: 请选择账簿类型]"), String.valueOf(h.view().getShown()));
    }

    @Test
    void searchShowsTheWriteOffsOfThePeriodsAndCurrency() {
        book();
        account(13L, "1122", "Receivable", "1");
        long a = record(100, 0), b = record(-60, 40);
        log(P2, a, b, 60, CNY);
        log(P2, a, b, 30, 8L);   // other currency
        log(P3, a, b, 20, CNY);  // after the range
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("gl"), "delete from t_gl_reci_init_state where fid = 7261");
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("gl"), "insert into t_gl_reci_init_state (fid, forgid, fbooktypeid, faccountid, fendinitperiod, fisendinit)"
                + " values (7261, 1, 2, 13, " + P1 + ", '1')");
        FormHost<ReciprocalLogVerifyPlugin> h = open(ReciprocalLogVerifyPlugin.class, "gl_rpt_reciprocal_log", new ReciprocalLogQueryRpt(),
                "issupvir", false, "currency", String.valueOf(CNY));
        h.model().setValue("startperiod", ref("bd_period", P1));
        h.model().setValue("endperiod", ref("bd_period", P2));
        h.model().setValue("currency", String.valueOf(CNY));
        h.model().setValue("account", new Object[]{13L});
        assertTrue(view(h).search(), String.valueOf(h.view().getShown()));
        assertEquals("60", col(h, "writeofflocal"));
        assertEquals("100", col(h, "reciprocallocal"));
        assertEquals("1122", col(h, "accountnumber"));
    }

    private static long record(int amount, int bal) {
        return (Long) kd.fi.gl.formplugin.Rows.save("gl_acccurrent", "org", ORG, "booktype", BOOKTYPE, "voucherid", 50L,
                "amount", java.math.BigDecimal.valueOf(amount), "amountbal", java.math.BigDecimal.valueOf(bal)).getPkValue();
    }

    private static void log(long period, long buyer, long writeoff, int amount, long currency) {
        kd.fi.gl.formplugin.Rows.save("gl_reciprocal_log", "org", ORG, "booktype", BOOKTYPE, "period", period, "account", 13L, "currency", currency,
                "amount", java.math.BigDecimal.valueOf(amount), "buyerentry", buyer, "writeoffentry", writeoff);
    }
}
