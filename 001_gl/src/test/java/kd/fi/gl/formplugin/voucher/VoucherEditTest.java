/*
 * Opens VoucherEdit on a new gl_voucher through FormHost and checks how entered local amounts fill
 * the rest of an entry row. newVoucher saves what the org 1 book needs and declares the entry
 * fields and controls of the form. It then sets the header defaults and opens the form, and only
 * after that adds two rows with zero amounts, rate 1 and currency 5. The tests set local debits
 * and credits and read the direction, the original amounts and the supplementary cash-flow amounts
 * that the plug-in derives.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Date;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;

/** Job 1: a new voucher opens on the org's book, takes a debit and a credit entry and totals them. */
class VoucherEditTest {
    /** A new voucher on the org's book with two entry rows of the form's default amounts. */
    private static FormHost<VoucherEdit> newVoucher() {
        // Clears the stored rows and makes org 1 the request's org, the org that the form's
        // default org and the saved book share.
        DataStore.reset();
        RequestContext.get().setOrgId(1L);
        // Maps the reference fields of the voucher, its entries and the book to their entities, so
        // the ids saved below resolve to rows.
        Rows.refs("gl_voucher", "book", "gl_accountbook", "org", "bos_org", "booktype", "bd_accountbookstype", "period", "bd_period",
                "vouchertype", "gl_vouchertype", "localcur", "bd_currency", "creator", "bos_user", "sourcebilltype", "bos_entityobject", "submitter", "bos_user",
                "entries.account", "bd_accountview", "entries.currency", "bd_currency");
        Rows.refs("gl_accountbook", "org", "bos_org", "bookstype", "bd_accountbookstype", "curperiod", "bd_period", "periodtype", "bd_periodtype",
                "basecurrency", "bd_currency", "accounttable", "bd_accounttable", "defaultvouchertype", "gl_vouchertype", "startperiod", "bd_period");
        Rows.save("bd_currency", "id", 5L, "number", "CNY", "amtprecision", 2);
        Rows.save("gl_vouchertype", "id", 9L, "number", "JZ");
        Rows.save("bd_accounttable", "id", 3L, "number", "T1");
        Rows.save("bos_entityobject", "id", "gl_voucher", "number", "gl_voucher");
        Rows.save("bd_periodtype", "id", 4L);
        // The period has period type 4, like the book, and is both the book's current and start
        // period.
        Rows.save("bd_period", "id", 202601L, "periodtype", 4L, "periodyear", 2026, "periodnumber", 1,
                "begindate", Date.valueOf("2026-01-01"), "enddate", Date.valueOf("2026-01-31"));
        // The book of org 1 and book type 7 links currency 5, table 3, period 202601, period type
        // 4 and voucher type 9.
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "basecurrency", Rows.ref("bd_currency", 5L), "accounttable", Rows.ref("bd_accounttable", 3L),
                "curperiod", Rows.ref("bd_period", 202601L), "periodtype", Rows.ref("bd_periodtype", 4L), "defaultvouchertype", Rows.ref("gl_vouchertype", 9L),
                "startperiod", Rows.ref("bd_period", 202601L));
        // Declares the entry fields and, by type and key, each control that the form has.
        FormHost<VoucherEdit> h = FormHost.of(VoucherEdit.class, "gl_voucher")
                .entry("entries", "edescription", "account", "debitlocal", "creditlocal", "debitori", "creditori", "oriamount", "localrate", "currency")
                .controls(BasedataEdit.class, "account", "booktype", "currency", "maincf", "measureunit", "org", "period", "suppcf", "vouchertype")
                .controls(FlexEdit.class, "assgrp", "mcfassgrp").control("entries", new EntryGrid()).control("progressbarap", new ProgressBar())
                .control("attachmentpanel", new AttachmentPanel()).control("itemtabap", new Tab()).control("bookeddate", new DateEdit())
                .control("dealattach", new Label()).control("htmlap", new Html()).control("againstdisableimg", new Image())
                .control("splitcontainerap1", new SplitContainer());
        h.model().getDataEntity().set("org", Rows.save("bos_org", "id", 1L, "number", "01"));  // the form's default: the current org
        // Book type 7 matches the bookstype of the saved book.
        h.model().getDataEntity().set("booktype", Rows.save("bd_accountbookstype", "id", 7L, "accounttype", "1"));
        for (String flag : new String[] {"isreverse", "ispost", "hasreverse"}) h.model().getDataEntity().set(flag, false);
        // Id 0 and status A, with the three flags false, make the form a new voucher.
        h.model().getDataEntity().set("id", 0L);
        h.model().getDataEntity().set("sourcetype", "1");
        h.model().getDataEntity().set("billstatus", "A");
        h.open();
        for (int i = 0; i < 2; i++) {  // new rows with the form's default amounts
            // Defaults are set on the row entity directly, not through setValue.
            DynamicObject row = h.model().getEntryRowEntity("entries", h.model().createNewEntryRow("entries"));
            for (String f : new String[] {"debitlocal", "creditlocal", "debitori", "creditori", "oriamount", "quantity", "price"}) row.set(f, BigDecimal.ZERO);
            row.set("localrate", BigDecimal.ONE);
            row.set("currency", Rows.ref("bd_currency", 5L));
        }
        return h;
    }

    @Test
    void newVoucherTakesDebitAndCredit() {
        FormHost<VoucherEdit> h = newVoucher();
        // Local debit 100 on row 0 and credit 100 on row 1; at rate 1 these give entrydc 1 with
        // debitori 100 and entrydc -1 with creditori 100.
        h.model().setValue("debitlocal", new BigDecimal("100"), 0);
        h.model().setValue("creditlocal", new BigDecimal("100"), 1);
        assertEquals(202601L, h.model().getDataEntity().getLong("period_id"));  // the book's current period
        assertEquals("1", h.model().getValue("entrydc", 0));
        // compareTo ignores the scale of the derived amount.
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) h.model().getValue("debitori", 0)));
        assertEquals("-1", h.model().getValue("entrydc", 1));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) h.model().getValue("creditori", 1)));
    }

    /** On an adjustment voucher the supplementary cash-flow amount of a changed row is that row's credit less debit. */
    @Test
    void adjustmentAmountFollowsTheChangedRow() {
        FormHost<VoucherEdit> h = newVoucher();
        // The adjustment flag in the page cache makes the plug-in fill the supplementary cash-flow
        // amounts.
        h.view().getPageCache().put("adjustment", "true");
        h.model().setValue("creditlocal", new BigDecimal("40"), 1);  // row 1 is current now
        h.model().setValue("debitlocal", new BigDecimal("100"), 0);  // a change on row 0 keeps row 1 current
        // Row 0 holds credit 0 less debit 100, so its suppcfamount is -100.
        assertEquals(0, new BigDecimal("-100").compareTo((BigDecimal) h.model().getValue("suppcfamount", 0)));
        // Row 1 holds credit 40 less debit 0, so the panel shows 40.
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) h.model().getValue("suppcfamt")));  // the panel still shows row 1
    }
}
