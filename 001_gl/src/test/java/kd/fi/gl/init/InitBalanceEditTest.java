/*
 * Drives InitBalanceEdit in three cases. The first two open the form with the account book passed
 * as a serialized AccountBookInfo under the custom param accountBookInfo, after registering the
 * account and measure unit editors and the quantity, original and local debit and credit boxes for
 * the begin, year and yearprofit groups. The first case enters a balance that clashes with a
 * stored row and answers the save prompt. The second checks when the year-to-date tab is hidden.
 * The third sends import rows of two books through beforeImportData.
 */
package kd.fi.gl.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.formplugin.Rows;
import kd.fi.gl.util.GLUtil;

/** Job 20: entering an opening balance fills the book's references, keeps debit and credit apart and asks before overwriting a stored balance. */
class InitBalanceEditTest {
    @Test
    void enterAndOverwriteOpeningBalance() {
        Rows.reset();
        // Declares which fields of gl_initbalance refer to which entities, so ids saved on the
        // rows below resolve to the reference rows.
        Rows.refs("gl_initbalance", "org", "bos_org", "booktype", "bd_accountbookstype", "accounttable", "bd_accounttable",
                "curlocal", "bd_currency", "currency", "bd_currency", "account", "bd_accountview", "period", "bd_period", "assgrp", "gl_assist_bd", "measureunit", "bd_measureunits");
        Rows.save("bd_accounttable", "id", 3L);
        Rows.save("bos_org", "id", 1L);
        Rows.save("bd_accountbookstype", "id", 7L);
        Rows.save("bd_currency", "id", 5L, "number", "CNY");
        Rows.save("bd_accountview", "id", 50L, "number", "1001");
        DynamicObject book = Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "basecurrency", 5L, "accounttable", 3L,
                "startperiod", 2024001L, "curperiod", 2024001L);
        // The stored balance has the same org, book type, account and currency as the one entered,
        // plus empty assist and unit references, so the save meets an existing combination.
        Rows.save("gl_initbalance", "org", 1L, "booktype", 7L, "account", 50L, "currency", 5L, "isdeleted", "0",
                "assgrp", none("gl_assist_bd"), "measureunit", none("bd_measureunits"));

        FormHost<InitBalanceEdit> h = FormHost.of(InitBalanceEdit.class, "gl_initbalance");
        h.parameter().setCustomParam("accountBookInfo", GLUtil.toSerializedString(new AccountBookInfo(book.getLong("id"))));
        h.controls(BasedataEdit.class, "account", "measureunit");
        for (String k : new String[] {"begin", "year", "yearprofit"}) {
            h.controls(TextEdit.class, k + "debitqty", k + "creditqty", k + "debitfor", k + "creditfor", k + "debitlocal", k + "creditlocal");
        }
        h.open();
        // Opening the form fills the account table from the book, id 3.
        assertEquals(3L, ((DynamicObject) h.model().getValue("accounttable")).getLong("id"));
        h.model().setValue("account", 50L);
        // Credit is set first and debit after, so the null credit shows that entering one side
        // clears the other.
        h.model().setValue("begincreditlocal", new BigDecimal("30"));
        h.model().setValue("begindebitlocal", new BigDecimal("100"));
        assertNull(h.model().getValue("begincreditlocal"));
        // The original-currency debit follows the local debit of 100.
        assertEquals(new BigDecimal("100"), h.model().getValue("begindebitfor"));

        h.view().invokeOperation("save");
        // The first shown message must be a confirm whose text starts with the
        // existing-combination notice; the shown list is printed if it is not.
        assertTrue(h.view().getShown().get(0).startsWith("confirm: 组织+科目+币别+核算维度+计量单位组合值已存在"), h.view().getShown().toString());
        // Nothing is stored while the prompt waits for an answer.
        assertEquals(1, DataStore.all("gl_initbalance").size());
        // Answering Yes saves the entry, which gives a second row that carries the debit of 100.
        h.answer(MessageBoxResult.Yes);
        List<DynamicObject> rows = DataStore.all("gl_initbalance");
        assertEquals(2, rows.size());
        assertEquals(new BigDecimal("100"), rows.get(1).getBigDecimal("begindebitlocal"));
    }

    /** In the first period of a year the year-to-date tabs are hidden; in a later period they stay. */
    @Test
    void yearTabsHiddenOnlyInFirstPeriod() {
        // Each period id is used as both start and current period of a fresh book; only the first
        // is expected to hide the tab.
        for (long period : new long[] {120240001L, 120240011L}) {
            Rows.reset();
            Rows.refs("gl_initbalance", "accounttable", "bd_accounttable", "curlocal", "bd_currency", "currency", "bd_currency", "period", "bd_period");
            Rows.save("bd_accounttable", "id", 3L);
            Rows.save("bd_currency", "id", 5L, "number", "CNY");
            DynamicObject book = Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "basecurrency", 5L, "accounttable", 3L,
                    "startperiod", period, "curperiod", period);
            FormHost<InitBalanceEdit> h = FormHost.of(InitBalanceEdit.class, "gl_initbalance");
            h.parameter().setCustomParam("accountBookInfo", GLUtil.toSerializedString(new AccountBookInfo(book.getLong("id"))));
            h.controls(BasedataEdit.class, "account", "measureunit");
            for (String k : new String[] {"begin", "year", "yearprofit"}) {
                h.controls(TextEdit.class, k + "debitqty", k + "creditqty", k + "debitfor", k + "creditfor", k + "debitlocal", k + "creditlocal");
            }
            h.open();
            // Boolean.FALSE.equals counts a null visibility as shown, so for the first id only an
            // explicit hide passes.
            assertEquals(period == 120240001L, Boolean.FALSE.equals(h.view().isVisible("tabyear")), "period " + period);
        }
    }

    /** An empty reference, stored as id 0 the way the host's tables hold one. */
    private static DynamicObject none(String entity) {
        DynamicObject o = DataStore.newObject(entity);
        o.set("id", 0L);
        return o;
    }

    /** One import holds rows of two books with their own account tables: each row takes the account of its own table. */
    @Test
    void importRowsOfTwoBooksTakeTheirOwnAccountTables() {
        Rows.reset();
        Rows.save("bd_period", "id", 2024001L, "enddate", new java.util.Date(1706659200000L));
        // Each org o gets account table 2+o and a leaf account numbered 1001 with id 40+10*o, so
        // org 1 should resolve to 50 and org 2 to 60, though both accounts share the number.
        for (long o = 1; o <= 2; o++) {
            Rows.save("bos_org", "id", o, "number", "O" + o);
            Rows.save("bd_accounttable", "id", 2L + o, "number", "T" + o);
            Rows.save("gl_accountbook", "org", o, "bookstype", 7L, "accounttable", 2L + o, "startperiod", 2024001L,
                    "curperiod", 2024001L, "isbizunit", true, "isendinit", false);
            // Both accounts are enabled and valid from epoch zero to GLUtil.getEndDate(), so only
            // the account table decides which one matches.
            Rows.save("bd_accountview", "id", 40L + 10 * o, "number", "1001", "accounttable", 2L + o, "isleaf", true, "enable", true,
                    "startdate", new java.util.Date(0L), "enddate", GLUtil.getEndDate());
        }
        Rows.save("bd_accountbookstype", "id", 7L, "number", "B1");
        FormHost<InitBalanceEdit> h = FormHost.of(InitBalanceEdit.class, "gl_initbalance");
        for (long o = 1; o <= 2; o++) {
            java.util.Map<String, Object> row = new java.util.HashMap<>();
            row.put("org", new java.util.HashMap<>(java.util.Collections.singletonMap("number", "O" + o)));
            row.put("booktype", new java.util.HashMap<>(java.util.Collections.singletonMap("number", "B1")));
            java.util.Map<String, String> account = new java.util.HashMap<>(java.util.Collections.singletonMap("number", "1001"));
            row.put("account", account);
            h.plugin().beforeImportData(new kd.bos.entity.datamodel.events.BeforeImportDataEventArgs(h.view(), row));
            // The resolved id is written into the row's account map as text.
            assertEquals(String.valueOf(40L + 10 * o), account.get("id"), "org " + o);
            // The same row is sent again with an unknown number, which must fail with a message
            // that names the org, the account table and the number.
            account.put("number", "9999");
            kd.bos.exception.KDBizException missing = org.junit.jupiter.api.Assertions.assertThrows(kd.bos.exception.KDBizException.class,
                    () -> h.plugin().beforeImportData(new kd.bos.entity.datamodel.events.BeforeImportDataEventArgs(h.view(), row)));
            assertEquals("组织：O" + o + ",科目表：T" + o + "没有找到对应的科目：9999", missing.getMessage());
        }
    }
}
