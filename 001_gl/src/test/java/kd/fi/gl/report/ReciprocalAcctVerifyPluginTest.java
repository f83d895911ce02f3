/*
 * Checks the reciprocal account query opened on ReportData's book. The first test clears the book
 * type and expects the search to be refused with a tip. The second saves three records of a
 * receivable account and expects only the two in the P1 to P2 range, followed by their currency
 * total.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import kd.bos.standin.FormHost;
import org.junit.jupiter.api.Test;

/** Job 25: the reciprocal account query as the host opens it, its filter set up on the book; a query without a book type is refused. */
public class ReciprocalAcctVerifyPluginTest {
    @Test
    void opensOnTheBookAndRefusesWithoutBookType() {
        // book() is called first so each test starts on an empty store.
        book();
        FormHost<ReciprocalAcctVerifyPlugin> h = open(ReciprocalAcctVerifyPlugin.class, "gl_reciprocal_acct_report", null, "issupvir", false);
        assertEquals(P3, h.model().getDataEntity().getLong("endperiod.id"));
        // Clearing the book type after the form has opened makes search() return false, and its
        // tip is the last message shown.
        h.model().setValue("booktype", null);
        assertFalse(view(h).search());
        assertTrue(String.valueOf(h.view().getShown()).endsWith("tip: 请选择账簿类型]"), String.valueOf(h.view().getShown()));
    }

    @Test
    void searchShowsTheRecordsOfThePeriodsWithTheirTotal() {
        book();
        account(13L, "1122", "Receivable", "1");
        // The opening state for account 13 ends in P1, the start period chosen below.
        kd.fi.gl.formplugin.Rows.save("gl_reci_init_state", "org", ORG, "booktype", BOOKTYPE, "account", 13L, "isendinit", "1", "endinitperiod", P1);
        // Ids 901 and 902 fall in P2 and 903 in P3; amountfor is id less 800 (101, 102, 103), and
        // every open balance is 10.
        for (long id = 901; id <= 903; id++) {
            kd.fi.gl.formplugin.Rows.save("gl_acccurrent", "id", id, "masterid", id, "org", ORG, "booktype", BOOKTYPE, "accounttable", TABLE,
                    "period", id == 903 ? P3 : P2, "account", 13L, "currency", CNY, "assgrp", 0L, "amountfor", java.math.BigDecimal.valueOf(id - 800),
                    "amountbalfor", java.math.BigDecimal.TEN, "bizdate", new java.util.Date(id), "bookeddate", new java.util.Date(id), "voucherid", 50L,
                    "voucherentry", id + 100, "description", "r" + id);
        }
        FormHost<ReciprocalAcctVerifyPlugin> h = open(ReciprocalAcctVerifyPlugin.class, "gl_reciprocal_acct_report", new ReciprocalAcctQueryRpt(),
                "issupvir", false, "currency", "allcurrency");
        h.model().setValue("startperiod", ref("bd_period", P1));
        h.model().setValue("endperiod", ref("bd_period", P2));
        h.model().setValue("currency", "allcurrency");
        h.model().setValue("account", new Object[]{13L});
        assertTrue(view(h).search(), String.valueOf(h.view().getShown()));
        assertEquals("901,902,null", col(h, "entryid"));   // P3's record is out of range; then the currency total
        // The total row adds the two in-range amounts: 101 + 102 = 203.
        assertEquals("101,102,203", col(h, "amountfor"));
        // Each value is the amount less the open balance of 10: 91 and 92, totalling 183.
        assertEquals("91,92,183", col(h, "reciprocalamount"));
    }
}
