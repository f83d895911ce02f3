/*
 * Checks the mapped-account balance comparison plug-in in three steps on one host. Choosing an org
 * and a book type fills the effective period from the saved book version. A query with an empty
 * filter is refused with a tip. Row processing blanks the repeated new side of a shared new
 * account and fills the total row. The rows come from the row helper, which sets each amount
 * column from its string argument.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;

/** Job 37: the mapped-account balance comparison picks the book's switch period and totals old against new balances. */
class AccountRefBalanceFormPluginTest {
    @Test
    void switchPeriodAndComparisonTotals() {
        // Clears saved rows and registers, for the comparison form, the base data entity behind
        // its org, booktype and effectiveperiod fields.
        Rows.reset();
        Rows.refs("gl_balance_compare", "org", "bos_org", "booktype", "bd_accountbookstype", "effectiveperiod", "bd_period");
        Rows.save("bos_org", "id", 1L);
        Rows.save("bd_accountbookstype", "id", 7L);
        Rows.save("bd_period", "id", 2024003L);
        // The book version ties org 1 and book type 7 to enable period 2024003, the id the
        // effective period must take once both are chosen.
        Rows.save("gl_book_version", "org", 1L, "booktype", 7L, "enableperiod", 2024003L);
        FormHost<AccountRefBalanceFormPlugin> h = FormHost.of(AccountRefBalanceFormPlugin.class, "gl_balance_compare")
                .control("currency", new ComboEdit()).controls(BasedataEdit.class, "effectiveperiod", "accounttable");
        h.open();
        h.model().setValue("org", 1L);
        h.model().setValue("booktype", 7L);
        assertEquals(2024003L, ((DynamicObject) h.model().getValue("effectiveperiod")).getLong("id"));

        // The filter has no items, so the period check fails: verifyQuery returns false and the
        // first shown message is the period tip.
        ReportQueryParam q = new ReportQueryParam();
        q.setFilter(new FilterInfo());
        assertFalse(h.plugin().verifyQuery(q));
        assertEquals("tip: 请选择会计期间", h.view().getShown().get(0));

        // Both data rows, of type "0", point at new account 60; the row of type "1" has no amounts
        // and is the one filled as the total.
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(row("0", 60L, "100", "0", "150", "50"));
        rows.add(row("0", 60L, "50", "0", "150", "0"));   // same new account: its new side shows once
        rows.add(row("1", 0L, null, null, null, null));
        h.plugin().processRowData("reportlistap", rows, q);
        assertNull(rows.get(1).get("newdebitlocal"));
        DynamicObject total = rows.get(2);
        // Old debit is summed over both rows, 100 + 50 = 150; new debit counts account 60 only
        // once, 150; the difference is 50 + 0 = 50.
        assertEquals(0, new BigDecimal("150").compareTo(total.getBigDecimal("olddebitlocal")));
        assertEquals(0, new BigDecimal("150").compareTo(total.getBigDecimal("newdebitlocal")));
        assertEquals(0, new BigDecimal("50").compareTo(total.getBigDecimal("diffamountlocal")));
        assertEquals("1", total.getString("dc"));
    }

    /**
     * Builds a comparison row: a newAccount of 0 leaves the new account null, and each null amount
     * string leaves its column null.
     */
    private static DynamicObject row(String type, long newAccount, String oldDebit, String oldCredit, String newDebit, String diff) {
        DynamicObject r = DataStore.newObject("gl_balance_compare_row");
        r.set("rowtype", type);
        r.set("newaccountid", newAccount == 0 ? null : DataStore.newObject("bd_accountview"));
        if (newAccount != 0) {
            r.getDynamicObject("newaccountid").set("id", newAccount);
        }
        r.set("olddebitlocal", oldDebit == null ? null : new BigDecimal(oldDebit));
        r.set("oldcreditlocal", oldCredit == null ? null : new BigDecimal(oldCredit));
        r.set("newdebitlocal", newDebit == null ? null : new BigDecimal(newDebit));
        // New credit follows the nullness of oldCredit rather than an argument of its own: zero
        // when oldCredit is given, otherwise null.
        r.set("newcreditlocal", oldCredit == null ? null : BigDecimal.ZERO);
        r.set("diffamountlocal", diff == null ? null : new BigDecimal(diff));
        return r;
    }
}
