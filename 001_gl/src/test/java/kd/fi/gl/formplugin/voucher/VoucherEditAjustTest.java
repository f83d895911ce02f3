/*
 * Drives the VoucherEditAjust plug-in through FormHost and checks how an adjustment voucher of a
 * management book gets the entries of a main-book voucher. Each test resets the rows and uses
 * Rows.refs to say which fields point to which entities. It then saves the base data and source
 * voucher 100 with one entry of account 11 and a local debit of 80, and only then builds and opens
 * the form. The first test reaches voucher 100 through a saved gl_voucher_relation row when it
 * opens voucher 200. The second picks voucher 100 through the import button, then saves and reads
 * back the relation row that the save writes.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;

/** Job 14: an adjustment voucher of a management book opens with the entries of the main-book voucher it adjusts. */
class VoucherEditAjustTest {
    @Test
    void showsMainBookEntriesOfTheAdjustedVoucher() {
        // Starts from Rows.reset, so the ids reused in both tests, such as voucher 100, are saved
        // afresh in each.
        Rows.reset();
        // Pairs localcur with bd_currency and the account of both entry lists with bd_accountview,
        // so the Rows.ref values saved below resolve to those rows.
        Rows.refs("gl_voucher", "localcur", "bd_currency", "entries.account", "bd_accountview", "entries_main.account_main", "bd_accountview");
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject("gl_voucher").getDynamicObjectCollection("entries_main").addNew(); // the form's main-book entry
        form.set("edescription_main", "");
        form.set("debitlocal_main", BigDecimal.ZERO);
        Rows.save("bd_currency", "id", 5L, "number", "CNY", "amtprecision", 2);
        Rows.save("bd_accountview", "id", 11L, "number", "1001", "acctcurrency", "nocurrency", "accheck", false);
        // Voucher 100 is the main-book voucher being adjusted; the form must show its single
        // entry.
        DynamicObject src = Rows.save("gl_voucher", "id", 100L, "billno", "0001", "org", 1L, "localcur", Rows.ref("bd_currency", 5L), "sourcetype", "1", "billstatus", "C");
        DynamicObject e = src.getDynamicObjectCollection("entries").addNew();
        e.set("account", Rows.ref("bd_accountview", 11L));
        e.set("edescription", "cash");
        e.set("debitlocal", new BigDecimal("80"));
        // Saves the voucher again, so the entry added after Rows.save is stored with it.
        SaveServiceHelper.save(new DynamicObject[] {src});
        // Voucher 200 is the adjustment voucher that the form opens; it has no entries of its own.
        Rows.save("gl_voucher", "id", 200L, "billno", "A001", "org", 1L, "localcur", Rows.ref("bd_currency", 5L), "sourcetype", "a", "billstatus", "A");
        // Links source 100 in book 1 to destination 200 in book 2; this row is the only way from
        // voucher 200 back to voucher 100.
        Rows.save("gl_voucher_relation", "srcvoucherid", 100L, "destvoucherid", 200L, "srcbook", 1L, "destbook", 2L);
        BillShowParameter sp = new BillShowParameter();
        sp.setFormId("gl_voucher");
        sp.setPkId(200L);
        // Declares the entries_main row fields and gives both entry lists a grid control before
        // the form opens.
        FormHost<VoucherEditAjust> h = FormHost.of(new VoucherEditAjust(), sp)
                .entry("entries_main", "edescription_main", "account_main", "debitlocal_main", "debitori_main", "creditori_main", "oriamount_main", "currency_main")
                .control("entries", new EntryGrid()).control("entries_main", new EntryGrid());
        // Opening loads voucher 200 by the pk id set on the show parameter.
        h.open();
        DynamicObject row = h.model().getEntryRowEntity("entries_main", 0);
        assertEquals(1, h.model().getEntryRowCount("entries_main"));
        assertEquals(11L, row.getDynamicObject("account_main").getLong("id"));
        assertEquals("cash", row.getString("edescription_main"));
        // compareTo ignores scale, so a copied 80.00 still equals 80.
        assertEquals(0, new BigDecimal("80").compareTo(row.getBigDecimal("debitlocal_main")));
    }

    @Test
    void importedMainBookVoucherFillsBothEntriesAndIsLinkedOnSave() {
        Rows.reset();
        // Also pairs book, period and the currency of both entry lists, which the import path
        // reads.
        Rows.refs("gl_voucher", "localcur", "bd_currency", "book", "gl_accountbook", "period", "bd_period", "entries.account", "bd_accountview",
                "entries.currency", "bd_currency", "entries_main.account_main", "bd_accountview", "entries_main.currency_main", "bd_currency");
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject("gl_voucher").getDynamicObjectCollection("entries_main").addNew(); // the form's main-book entry
        form.set("edescription_main", "");
        form.set("debitlocal_main", BigDecimal.ZERO);
        Rows.save("bd_currency", "id", 5L, "number", "CNY", "amtprecision", 2, "name", "RMB");
        Rows.save("bd_period", "id", 202601L, "enddate", java.sql.Date.valueOf("2026-01-31"));
        // Gives account 11 the master id, account table and validity range that the first test
        // does not need.
        Rows.save("bd_accountview", "id", 11L, "masterid", 11L, "number", "1001", "accounttable", 3L, "acctcurrency", "nocurrency", "accheck", false,
                "startdate", java.sql.Date.valueOf("2000-01-01"), "enddate", java.sql.Date.valueOf("2100-01-01"));
        // Books 101 and 102 are both in org 1 and share account table 3 and base currency 5; they
        // differ only in book type, 7 and 8.
        Rows.save("gl_accountbook", "id", 101L, "org", 1L, "bookstype", 7L, "accounttable", 3L, "basecurrency", 5L, "exratetable", 2L);
        Rows.save("gl_accountbook", "id", 102L, "org", 1L, "bookstype", 8L, "accounttable", 3L, "basecurrency", 5L, "exratetable", 2L);
        // The source voucher sits in book 101, the main book.
        DynamicObject src = Rows.save("gl_voucher", "id", 100L, "billno", "0001", "org", 1L, "book", Rows.ref("gl_accountbook", 101L), "localcur", Rows.ref("bd_currency", 5L),
                "bizdate", java.sql.Date.valueOf("2026-01-10"), "bookeddate", java.sql.Date.valueOf("2026-01-10"));
        DynamicObject e = src.getDynamicObjectCollection("entries").addNew();
        e.set("account", Rows.ref("bd_accountview", 11L));
        e.set("currency", Rows.ref("bd_currency", 5L));
        e.set("edescription", "cash");
        e.set("entrydc", "1");
        // Debit 80 in both original and local currency, with every credit field and maincfamount
        // set to zero, so no amount on the entry is null.
        for (String f : new String[] {"debitori", "debitlocal"}) e.set(f, new BigDecimal("80"));
        for (String f : new String[] {"creditori", "creditlocal", "maincfamount"}) e.set(f, BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[] {src});

        // No pk id is set, so the form opens as a new voucher built from the header fields set
        // below.
        BillShowParameter sp = new BillShowParameter();
        sp.setFormId("gl_voucher");
        FormHost<VoucherEditAjust> h = FormHost.of(new VoucherEditAjust(), sp)
                .entry("entries_main", "edescription_main", "account_main", "debitlocal_main", "debitori_main", "creditori_main", "oriamount_main", "currency_main")
                .control("entries", new EntryGrid()).control("entries_main", new EntryGrid());
        // The header must be set before open; booktype 8 matches book 102.
        for (Object[] f : new Object[][] {{"id", 0L}, {"org", 1L}, {"booktype", 8L}, {"billstatus", "A"}, {"sourcetype", "a"}, {"bizdate", java.sql.Date.valueOf("2026-01-20")},
                {"book", Rows.ref("gl_accountbook", 102L)}, {"period", Rows.ref("bd_period", 202601L)}, {"localcur", Rows.ref("bd_currency", 5L)}}) {
            h.model().getDataEntity().set((String) f[0], f[1]);  // the new adjustment voucher of the management book
        }
        h.open();
        // The import button shows a child form for picking the main-book voucher, and closeChild
        // closes the first child form with id 100 as its pick.
        h.itemClick("tbsave", "importmainvoucher");
        h.closeChild(0, 100L);
        // Row 0 of both entry lists must hold account 11 with a debit of 80; stripTrailingZeros
        // makes 80.00 and 80 print the same.
        assertEquals("11 80 | 11 80", h.model().getValue("account_id", 0) + " " + ((BigDecimal) h.model().getValue("debitlocal", 0)).stripTrailingZeros().toPlainString()
                + " | " + h.model().getValue("account_main_id", 0) + " " + ((BigDecimal) h.model().getValue("debitlocal_main", 0)).stripTrailingZeros().toPlainString());
        // Saving writes the gl_voucher_relation row for source 100, and its srcbook must be 101,
        // the book of the imported voucher.
        h.view().invokeOperation("save");
        DynamicObject rel = BusinessDataServiceHelper.loadSingle("gl_voucher_relation", "srcvoucherid,destvoucherid,srcbook", new QFilter("srcvoucherid", "=", 100L).toArray());
        assertEquals(101L, rel.getLong("srcbook"));
    }
}
