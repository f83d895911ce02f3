/*
 * Opens ReciprocalInitDiffPlugin for account 50, period 2024001, currency 5 and the saved book,
 * and checks the three amounts it fills. These are the account's opening balance (500 from
 * gl_balance), the entered reciprocal openings (300 from gl_initacccurrent) and their difference,
 * 500 - 300 = 200. The form also shows the account as its number and name separated by spaces.
 */
package kd.fi.gl.init;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;

/** Job 23: the initial-difference form compares the account's opening balance with the entered reciprocal openings. */
class ReciprocalInitDiffPluginTest {
    @Test
    void differenceOfBalanceAndReciprocalOpenings() {
        Rows.reset();
        Rows.save("bd_currency", "id", 5L);
        Rows.save("bd_period", "id", 2024001L, "number", "202401", "periodyear", 2024, "periodnumber", 1);
        Rows.save("bd_accountview", "id", 50L, "masterid", 50L, "number", "1122", "name", "应收账款", "dc", "1",
                "isleaf", true, "accounttable", 3L);
        DynamicObject book = Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "basecurrency", 5L, "accounttable", 3L,
                "startperiod", 2024001L, "curperiod", 2024001L, "isendinit", true);
        // The balance and the opening share org, book type, account, currency and an assist group
        // of 0, so both describe the same line.
        Rows.save("gl_balance", "org", 1L, "booktype", 7L, "accounttable", 3L, "account", 50L, "currency", 5L, "assgrp", 0L,
                "period", 2024001L, "endperiod", 999999999L, "beginfor", new BigDecimal("500"), "beginlocal", new BigDecimal("500"));
        Rows.save("gl_initacccurrent", "org", 1L, "booktype", 7L, "account", 50L, "currency", 5L, "assgrp", 0L,
                "amountfor", new BigDecimal("300"), "amountlocal", new BigDecimal("300"));

        FormHost<ReciprocalInitDiffPlugin> h = FormHost.of(ReciprocalInitDiffPlugin.class, "gl_reci_initdiff");
        // The params mix types: account and book go in as longs, period and currency as strings.
        h.parameter().setCustomParam("account", 50L);
        h.parameter().setCustomParam("period", "2024001");
        h.parameter().setCustomParam("currency", "5");
        h.parameter().setCustomParam("book", book.getLong("id"));
        h.open();
        // compareTo is used so that a result such as 500.00 still counts as equal to 500.
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) h.model().getValue("amountlocal")));
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) h.model().getValue("initlocal")));
        assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) h.model().getValue("diffamountlocal")));
        assertEquals("1122             应收账款", h.model().getValue("acctname"));
    }
}
